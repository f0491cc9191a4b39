package xyz.obnorel.client.desktop.ui

/** Top-level desktop surfaces: the main view and the settings sub-screen. */
internal enum class Screen { MAIN, SETTINGS }
