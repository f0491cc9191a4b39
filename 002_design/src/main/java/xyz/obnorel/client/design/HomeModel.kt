package xyz.obnorel.client.design

/** The whole home screen state. */
data class HomeModel(
    val state: GlobeState,
    val headline: String,
    val hint: String,
    val statusText: String,
    /** Only part of the server pool is reachable. */
    val partial: Boolean = false,
    val subscription: String,
    /** Bottom-nav labels. */
    val supportLabel: String = "Поддержка",
    val channelLabel: String = "Канал",
    /** Badge count shown next to the channel label. */
    val channelBadge: Int = 0,
    /** Whether a channel is available. */
    val channelAvailable: Boolean = true,
    /** Network modes to choose from. */
    val modes: List<ModeOption>,
    /** Countries shown on the map and in the country list. */
    val countries: List<CountryOption>,
    /** Note explaining missing country locations, or null. */
    val countriesNote: String? = null,
    /** Why the engine stopped, or null. */
    val reason: String? = null,
    /** Globe endpoints, a point each or null. */
    val origin: GeoPoint? = null,
    val node: GeoPoint? = null,
    val originLabel: String? = null,
    val originFlag: String? = null,
    val nodeLabel: String? = null,
    val nodeFlag: String? = null,
    /** Flag shown with the headline, or null. */
    val headlineFlag: String? = null,
    val speed: String? = null,
    val sessionVolume: String? = null,
    /** Explanation when the session metrics are absent, or null. */
    val metricsUnavailable: String? = null,
    /** The account kill-switch notice, or null. */
    val killSwitch: KillSwitch? = null,
    /** Available client release, or null. */
    val update: UpdateOffer? = null,
    /** Account offer shown on the home screen, or null. */
    val offer: HomeOffer? = null,
    /** Attention messages. */
    val attention: List<String> = emptyList(),
    /** Presentation notices. */
    val notices: List<String> = emptyList(),
    /** Dashboard load error text, or null. */
    val error: String? = null,
    /** Section, tab and metric labels. */
    val modesTitle: String = "",
    val countriesTitle: String = "",
    val homeTabLabel: String = "",
    val settingsTabLabel: String = "",
    val metricNowLabel: String = "Сейчас",
    val metricSessionLabel: String = "За сессию",
    val metricUptimeLabel: String = "В сети",
    /** Session duration label, or null. */
    val uptime: String? = null,
)
