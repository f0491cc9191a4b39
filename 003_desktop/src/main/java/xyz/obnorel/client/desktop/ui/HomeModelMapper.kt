package xyz.obnorel.client.desktop.ui

import xyz.obnorel.client.design.GeoPoint
import xyz.obnorel.client.design.GlobeState
import xyz.obnorel.client.design.HomeModel
import xyz.obnorel.client.design.HomeOffer
import xyz.obnorel.client.design.KillSwitch
import xyz.obnorel.client.design.NODE_LOCATIONS
import xyz.obnorel.client.design.UpdateOffer
import xyz.obnorel.client.design.formatLiveMbps
import xyz.obnorel.client.design.present.ButtonAction
import xyz.obnorel.client.design.present.TrafficReading
import xyz.obnorel.client.design.present.TrialOffer
import xyz.obnorel.client.design.present.buttonAction
import xyz.obnorel.client.design.present.countriesNoteFor
import xyz.obnorel.client.design.present.countryNameOf
import xyz.obnorel.client.design.present.designCountries
import xyz.obnorel.client.design.present.designModes
import xyz.obnorel.client.design.present.formatUptime
import xyz.obnorel.client.design.present.humanBytes
import xyz.obnorel.client.design.present.modeDictatesCountry
import xyz.obnorel.client.design.present.nodeCity
import xyz.obnorel.client.design.present.nodeFlag
import xyz.obnorel.client.design.present.nodeIdOf
import xyz.obnorel.client.design.present.statusKey
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.desktop.TunnelNotice
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.location.UserPlace
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.state.AppState

/** Maps the app state into the screen's props. Pure: the same inputs always render identically. */
@Suppress("LongParameterList")
internal fun homeModelFrom(
    // The language all copy is rendered in.
    language: LanguageChoice,
    extraAttention: String? = null,
    state: AppState,
    countries: List<CountryOption>,
    selectedCountry: String?,
    traffic: TrafficReading,
    uptimeSeconds: Long? = null,
    killSwitchEnabled: Boolean,
    updateVersion: String?,
    notice: TunnelNotice?,
    lastError: String?,
    subscriptionLine: String,
    channelBadge: Int = 0,
    channelAvailable: Boolean = true,
    mode: ConnectionMode,
    whitelistAvailable: Boolean,
    requiredVersion: String?,
    foreignVpn: String?,
    // The user's own coordinates for the map; null hides them.
    place: UserPlace? = null,
    // The trial/renew line, or null = show nothing.
    offer: HomeOffer? = null,
): HomeModel {
    // Only a fully connected state counts here; Reconnecting is false, so speed, traffic and
    // uptime all hide while a tunnel is being re-established.
    val connected = state is AppState.Connected
    // System-proxy mode has no reliable byte counts, so it reports "unavailable" and never
    // fabricates a speed or a traffic total.
    val proxyMode = connected && notice?.mode == TunnelMode.SYSTEM_PROXY
    // Resolved once and reused by the headline, map point, flags, city and country list, so they
    // all describe the same node.
    val activeNode = nodeIdOf(state)
    // Computed once so the state label and the protectionPartial flag can never disagree.
    val partial = protectionIsPartial(state, notice)
    return HomeModel(
        state = when {
            state is AppState.Connected -> GlobeState.CONNECTED
            // Reconnecting shares the connecting globe even though the metrics treat it as not
            // connected.
            state is AppState.Connecting || state is AppState.Reconnecting -> GlobeState.CONNECTING
            else -> GlobeState.IDLE
        },
        // A node id maps to its country name for the headline (the id itself when unresolved);
        // without a node the per-state resource is used.
        headline = activeNode?.let { countryNameOf(it, countries) ?: it } ?: text(language, statusKey(state)),
        // A required update supersedes the connect/disconnect prompt.
        hint = when {
            requiredVersion != null -> text(language, Str.UPDATE_REQUIRED_HINT)
            // Checked before the button action so a signed-in user without a subscription is told
            // why, not prompted to connect.
            state == AppState.SignedIn -> text(language, Str.HOME_NO_SUBSCRIPTION_HINT)
            buttonAction(state) == ButtonAction.CONNECT -> text(language, Str.HOME_TAP_TO_CONNECT)
            else -> text(language, Str.HOME_TAP_TO_DISCONNECT)
        },
        // Localized state label; a partial connection gets its own.
        statusText = text(language, if (partial) Str.STATE_CONNECTED_PARTIAL else statusKey(state)),
        partial = partial,
        subscription = subscriptionLine,
        channelBadge = channelBadge,
        channelAvailable = channelAvailable,
        origin = place?.let { GeoPoint(it.lat, it.lon) },
        // The exit node's coordinate; null without a node or when its location is unknown.
        node = activeNode?.let { NODE_LOCATIONS[it] },
        // The user's own city (omitted when blank) and country code for the map label.
        originLabel = place?.city?.takeIf { it.isNotBlank() },
        originFlag = place?.countryCode,
        headlineFlag = activeNode?.let { nodeFlag(it) },
        nodeLabel = activeNode?.let { nodeCity(it, language) },
        nodeFlag = activeNode?.let { nodeFlag(it) },
        // A live speed belongs only to a real tunnel with traffic; zero bytes stay silent.
        speed = if (connected && !proxyMode && traffic.sessionBytes > 0) {
            // The faster direction is shown, not the sum; 1,250,000 B/s down and 50,000 B/s up
            // give 1,250,000 B/s.
            val bytesPerSecond = maxOf(traffic.downBytesPerSecond, traffic.upBytesPerSecond)
            // Bytes become decimal megabits: 1,250,000 × 8 / 1,000,000 = 10.0 Mbps.
            formatLiveMbps(language, bytesPerSecond * 8.0 / 1_000_000)
        } else {
            null
        },
        sessionVolume = if (connected && !proxyMode && traffic.sessionBytes > 0) {
            // This uses the same gate as the live speed, so the session total and the speed always
            // appear or hide together.
            humanBytes(traffic.sessionBytes, language)
        } else {
            null
        },
        // A stated "unavailable", never a fabricated number and never blank.
        metricsUnavailable = if (proxyMode) text(language, Str.METRIC_PROXY_UNAVAILABLE) else null,
        killSwitch =
            KillSwitch(
                enabled = killSwitchEnabled,
                label = text(language, Str.SETTINGS_KILL_SWITCH),
                hint = text(language, Str.SETTINGS_KILL_SWITCH_HINT),
                warning = text(language, Str.KILL_SWITCH_WARNING),
            ),
        // A required update takes the same offer row a newer release uses, with the update action
        // and the required flag set.
        update =
            when {
                // Checked before updateVersion, so a required update replaces any ordinary release
                // offer rather than showing both.
                requiredVersion != null ->
                    UpdateOffer(
                        text(language, Str.UPDATE_REQUIRED, requiredVersion),
                        text(language, Str.ACTION_UPDATE),
                        blocking = true,
                    )
                updateVersion != null ->
                    UpdateOffer(text(language, Str.UPDATE_READY, updateVersion), text(language, Str.ACTION_UPDATE))
                else -> null
            },
        offer = offer,
        attention =
            listOfNotNull(
                // The extra caution leads the card, ahead of the other rows.
                extraAttention,
                proxySetupLine(language, notice),
                foreignVpn?.let { text(language, Str.FOREIGN_VPN_WARNING, it) },
            ),
        notices = noticeLines(language, notice, connected),
        error = lastError,
        modesTitle = text(language, Str.MODE_TITLE),
        countriesTitle = text(language, Str.COUNTRY_TITLE),
        // Bottom-nav labels.
        homeTabLabel = text(language, Str.TAB_HOME),
        settingsTabLabel = text(language, Str.ACTION_SETTINGS),
        // Support and channel link labels.
        supportLabel = text(language, Str.LINK_SUPPORT),
        channelLabel = text(language, Str.LINK_CHANNEL),
        modes = designModes(language, mode, whitelistAvailable),
        countries =
            designCountries(
                language, countries, selectedCountry, activeNode?.let { countryNameOf(it, countries) },
                locked = modeDictatesCountry(mode, whitelistAvailable),
            ),
        // The reason the country choice is restricted — null on the usual path.
        countriesNote = countriesNoteFor(language, mode, whitelistAvailable),
        // The ticking uptime, shown only on a live connection.
        uptime = uptimeSeconds?.takeIf { connected }?.let { formatUptime(it) },
        metricNowLabel = text(language, Str.METRIC_NOW),
        metricSessionLabel = text(language, Str.METRIC_SESSION),
        metricUptimeLabel = text(language, Str.METRIC_UPTIME),
    )
}

/**
 * The footer offer: a pure pass-through to the shared rule in the design module.
 */
fun offerFor(language: LanguageChoice, state: AppState, trial: TrialOffer?): HomeOffer? = xyz.obnorel.client.design.present.offerFor(language, state, trial)
