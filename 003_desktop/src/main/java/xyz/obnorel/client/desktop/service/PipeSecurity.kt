package xyz.obnorel.client.desktop.service

/**
 * Security descriptor of the privileged pipe: owner and primary group SYSTEM, full control for
 * SYSTEM and the built-in Administrators group, and [INTERACTIVE_MASK] for interactive users (IU).
 */
object PipeSecurity {
    /** The pipe instance name. */
    const val NAME = "\\\\.\\pipe\\OpenDoorVPN.privileged"

    // IU: read + write + synchronise.
    const val INTERACTIVE_MASK = 0x0012_019B

    private const val OWNER = "O:SYG:SY"

    /** The SDDL string. */
    fun descriptor(): String = buildString {
        append(OWNER)
        // P blocks inherited ACEs, so only the three entries below apply.
        append("D:P")
        append("(A;;GA;;;SY)")
        append("(A;;GA;;;BA)")
        // toString(16) yields unpadded lowercase hex, giving "0x12019b".
        append("(A;;0x").append(INTERACTIVE_MASK.toString(16)).append(";;;IU)")
    }
}
