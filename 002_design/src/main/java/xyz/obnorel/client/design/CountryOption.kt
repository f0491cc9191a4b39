package xyz.obnorel.client.design

/** One country row. */
data class CountryOption(
    val id: String,
    val name: String,                 // display name of the country
    val speed: String?,               // formatted speed/latency, if known
    val selected: Boolean,
    val note: String? = null,         // optional hint shown with the row
    val current: Boolean = false,     // the country currently in use
    val flagCode: String? = null,     // code used to pick the flag asset
    val enabled: Boolean = true,
)
