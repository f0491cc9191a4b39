package xyz.obnorel.client.desktop.ui

/** Anchor for the icon resource's class loader. */
internal object AppIconLoader
