package xyz.obnorel.client.design

/** Devices section. */
data class DevicesBlock(
    val title: String,
    val summary: String,
    val devices: List<DeviceItem>,
    val error: String? = null,                // list-load error
    val actionError: String? = null,          // revoke/reload error
    val revokeThisConfirm: ConfirmText? = null, // non-null → revoking this device asks for confirmation
)
