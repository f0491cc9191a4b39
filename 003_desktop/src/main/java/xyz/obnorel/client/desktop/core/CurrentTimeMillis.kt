package xyz.obnorel.client.desktop.core

/**
 * Wall-clock milliseconds since the epoch, as a swappable time source.
 */
internal object CurrentTimeMillis : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
