package xyz.obnorel.client.design

/** which device mock the login screen shows. */
enum class LoginDevice { DESKTOP, PHONE }
