package xyz.obnorel.client.design

/** one offer shown on the home screen. */
data class HomeOffer(
    val title: String,
    val body: String,
    val action: String,
    val busy: Boolean = false,
    val error: String? = null,
)
