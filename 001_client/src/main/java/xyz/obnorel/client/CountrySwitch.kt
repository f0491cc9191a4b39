package xyz.obnorel.client

/**
 * Result of an in-place country switch.
 */
public sealed class CountrySwitch {
    /** Proxy group updated in-place — no VPN disconnect needed. */
    data class SwitchedInPlace(val nodeId: String) : CountrySwitch()
    /** Already connected to the requested node. */
    data class AlreadyThere(val nodeId: String) : CountrySwitch()
    /** Node not found in proxy group — need full reconnect. */
    data class NeedsReconnect(val nodeId: String) : CountrySwitch()
    /** Not connected — caller should use normal connect. */
    data object NotConnected : CountrySwitch()
    /** The switch failed. */
    data class Failed(val reason: String) : CountrySwitch()
}
