package xyz.obnorel.client.design

/**
 * Trusted networks preference block: the current network and whether it is
 * trusted, the other listed networks, and the labels for their actions.
 */
data class TrustedNetworksBlock(
    val title: String,
    val hint: String,
    val currentNetwork: String?,
    val currentTrusted: Boolean,
    val currentLabel: String,
    val noNetworkText: String,
    val noNameText: String? = null,
    val openSettingsLabel: String = "",
    val toggleLabel: String,
    val others: List<String>,
    val forgetLabel: String,
)
