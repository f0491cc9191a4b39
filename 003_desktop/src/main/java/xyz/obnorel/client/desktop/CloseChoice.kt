package xyz.obnorel.client.desktop

/** What the app does when its main window is closed. */
enum class CloseChoice {
    /** Hide the window and keep running. */
    HIDE,

    /** Quit the app. */
    QUIT,
}
