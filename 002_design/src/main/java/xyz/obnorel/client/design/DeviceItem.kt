package xyz.obnorel.client.design

/** One linked device. */
data class DeviceItem(
    val id: Long,
    val title: String,
    val subtitle: String,
    val isThisDevice: Boolean,
    val revokeLabel: String,                  // revoke button label
    val revokingLabel: String? = null,        // non-null → row is busy revoking
    val revokeConfirm: ConfirmText? = null,   // non-null → revoking asks for confirmation first
    val revocable: Boolean = true,            // false → no revoke action for this row
)
