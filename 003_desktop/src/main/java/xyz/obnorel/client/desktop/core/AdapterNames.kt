package xyz.obnorel.client.desktop.core

/**
 * The next name for the Wintun adapter: `opendoor0` -> `opendoor1`, i.e. the
 * same name with its trailing number incremented (a name without one gets `0`).
 */
internal fun nextAdapterName(name: String): String {
    // A name without trailing digits yields empty digits, which parse as null, so it gets 0.
    val digits = name.takeLastWhile { it.isDigit() }
    val stem = name.dropLast(digits.length)
    // Digits too long for an Int also parse as null, so `a99999999999` becomes `a0`.
    return stem + ((digits.toIntOrNull() ?: -1) + 1)
}

/**
 * Whether the core's error output says the adapter name is already in use.
 */
internal fun adapterNameTaken(coreOutput: String): Boolean =
    coreOutput.contains("0xC0000035", ignoreCase = true) ||
        coreOutput.contains("already exists", ignoreCase = true)
