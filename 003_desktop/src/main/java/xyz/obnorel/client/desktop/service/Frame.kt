package xyz.obnorel.client.desktop.service

/**
 * One NDJSON frame off the pipe.
 */
sealed interface Frame {
    data class Payload(val text: String) : Frame
    /**
     * The pipe ended, so no further frames follow.
     */
    data object Closed : Frame
    /**
     * Carries the claimed length instead of the text.
     */
    data class TooLong(val declared: Long) : Frame
    data class Malformed(val detail: String) : Frame
}
