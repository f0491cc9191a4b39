package xyz.obnorel.client.desktop.ui

/** The topics that each get one help explainer. */
enum class HelpTopic { MODE, COUNTRY }
