package xyz.obnorel.client.desktop.ui

/** Top-level desktop surfaces: the main view and the settings sub-screen. */
private enum class Screen { MAIN, SETTINGS }
