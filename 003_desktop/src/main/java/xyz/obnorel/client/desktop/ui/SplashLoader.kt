package xyz.obnorel.client.desktop.ui

/** Anchor class whose classloader loads the splash image resource. */
internal object SplashLoader
