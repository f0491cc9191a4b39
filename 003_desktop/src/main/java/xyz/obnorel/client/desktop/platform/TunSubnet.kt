package xyz.obnorel.client.desktop.platform

data class TunSubnet(val address: String, val mask: String, val gateway: String) {
    /** The /30 network whose last octet is one below [address]'s. */
    val prefix: String
        get() = "${address.substringBeforeLast('.')}.${address.substringAfterLast('.').toInt() - 1}/30"
}
