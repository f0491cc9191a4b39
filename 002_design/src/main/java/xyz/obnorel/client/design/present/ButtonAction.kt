package xyz.obnorel.client.design.present

/** Meaning of the primary button. */
enum class ButtonAction { CONNECT, DISCONNECT }
