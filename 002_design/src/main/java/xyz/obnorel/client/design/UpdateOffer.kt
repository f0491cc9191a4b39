package xyz.obnorel.client.design

// Update offer: its text, the action label, and whether it blocks the client.
data class UpdateOffer(
    val text: String,
    val action: String,
    val blocking: Boolean = false,
)
