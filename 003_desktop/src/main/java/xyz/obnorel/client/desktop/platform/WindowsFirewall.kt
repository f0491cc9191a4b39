/*
 * Builds netsh argument lists for an outbound kill switch: one block rule plus allow rules, all
 * named RULE_NAME. Because they share the name, a single delete-by-name removes all of them, and
 * show lists all of them. engageCommands returns the block rule, then the node allow rule when
 * there is one, then the local allow rule. The lists are only built here and are executed by the
 * caller.
 */
package xyz.obnorel.client.desktop.platform

// Kill-switch через встроенный `netsh advfirewall`: здесь только строим команды.
internal object WindowsFirewall {
    const val RULE_NAME: String = "OpenDoor VPN Kill Switch"

    fun blockCommand(): List<String> =
        listOf(
            "netsh",
            "advfirewall",
            "firewall",
            "add",
            "rule",
            "name=$RULE_NAME",
            "dir=out",
            "action=block",
            "enable=yes",
            "profile=any",
        )

    fun allowNodesCommand(addresses: List<String>): List<String>? {
        val remote = addresses.filter { it.isNotBlank() }.distinct()
        // Returns null instead of building a rule with an empty remoteip list.
        if (remote.isEmpty()) return null
        return listOf(
            "netsh",
            "advfirewall",
            "firewall",
            "add",
            "rule",
            "name=$RULE_NAME",
            "dir=out",
            "action=allow",
            "enable=yes",
            "profile=any",
            "remoteip=${remote.joinToString(",")}",
        )
    }

    fun allowLocalCommand(): List<String> =
        listOf(
            "netsh",
            "advfirewall",
            "firewall",
            "add",
            "rule",
            "name=$RULE_NAME",
            "dir=out",
            "action=allow",
            "enable=yes",
            "profile=any",
            "remoteip=LocalSubnet,127.0.0.1,224.0.0.0/4,255.255.255.255",
        )

    /**
     * Deletes every rule with RULE_NAME, block and allow alike.
     */
    fun releaseCommand(): List<String> =
        listOf("netsh", "advfirewall", "firewall", "delete", "rule", "name=$RULE_NAME")

    fun showCommand(): List<String> =
        listOf("netsh", "advfirewall", "firewall", "show", "rule", "name=$RULE_NAME")

    fun engageCommands(nodeAddresses: List<String>): List<List<String>> =
        buildList {
            add(blockCommand())
            // When no usable node address exists, this step is skipped and only two commands are
            // returned.
            allowNodesCommand(nodeAddresses)?.let { add(it) }
            add(allowLocalCommand())
        }
}
