/*
 * Kill-switch layers, each tied to its wire word; an unknown or null word maps to null.
 */
package xyz.obnorel.client.desktop.service

enum class KillSwitchLayer(val wire: String) {
    ROUTES("routes"),
    FIREWALL("firewall"),
    WFP("wfp");

    companion object {
        fun fromWire(word: String?): KillSwitchLayer? = entries.firstOrNull { it.wire == word }
    }
}
