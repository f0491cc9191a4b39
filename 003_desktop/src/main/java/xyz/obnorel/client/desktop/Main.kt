/*
 * Starts the desktop client and composes its window and tray icon. main sends service roles to the
 * privileged service, lets only one window process run per user, builds the graph and tunnel,
 * clears leftover routes and hands over to App. App keeps the UI state in remembered values seeded
 * from settings, runs background loops as launched effects, and shows the login, settings or home
 * screen from that state. Screen actions update the remembered value first and then write to
 * settings in a coroutine, so the UI changes at once.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import xyz.obnorel.client.api.DevicesResponse
import xyz.obnorel.client.auth.DEFAULT_BOT_USERNAME
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.auth.RevokeOutcome
import xyz.obnorel.client.auth.revokeDeviceFromSettings
import xyz.obnorel.client.core.telegramTarget
import xyz.obnorel.client.design.ConfirmDialog
import xyz.obnorel.client.design.ConfirmText
import xyz.obnorel.client.design.HomeScreen
import xyz.obnorel.client.design.LoginDevice
import xyz.obnorel.client.design.LoginScreen
import xyz.obnorel.client.design.OpenDoorTheme
import xyz.obnorel.client.design.SettingsScreen
import xyz.obnorel.client.design.present.ButtonAction
import xyz.obnorel.client.design.present.DELETE_ACCOUNT_URL
import xyz.obnorel.client.design.present.TrafficReading
import xyz.obnorel.client.design.present.TrialOffer
import xyz.obnorel.client.design.present.buttonAction
import xyz.obnorel.client.design.present.statusKey
import xyz.obnorel.client.design.present.withLocalSpeeds
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.languageFor
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.desktop.platform.AutoStart
import xyz.obnorel.client.desktop.platform.listNetworkAdapters
import xyz.obnorel.client.desktop.platform.systemUsesLightTaskbar
import xyz.obnorel.client.desktop.platform.telegramDesktopInstalled
import xyz.obnorel.client.desktop.service.ServiceRole
import xyz.obnorel.client.desktop.service.runPrivilegedService
import xyz.obnorel.client.desktop.ui.AppSurface
import xyz.obnorel.client.desktop.ui.BelowTitleBar
import xyz.obnorel.client.desktop.ui.LoginQrEncoder
import xyz.obnorel.client.desktop.ui.RoundedWindow
import xyz.obnorel.client.desktop.ui.SWITCH_AUTOCONNECT
import xyz.obnorel.client.desktop.ui.SWITCH_AUTOSTART
import xyz.obnorel.client.desktop.ui.SWITCH_FULL_TUNNEL
import xyz.obnorel.client.desktop.ui.SWITCH_KILL_SWITCH
import xyz.obnorel.client.desktop.ui.Screen
import xyz.obnorel.client.desktop.ui.TitleBarOverlay
import xyz.obnorel.client.desktop.ui.homeModelFrom
import xyz.obnorel.client.desktop.ui.offerFor
import xyz.obnorel.client.desktop.ui.settingsModelFrom
import xyz.obnorel.client.desktop.ui.splashImage
import xyz.obnorel.client.desktop.ui.subscriptionLineFor
import xyz.obnorel.client.desktop.ui.taskbarIconImages
import xyz.obnorel.client.desktop.ui.trayIconPainter
import xyz.obnorel.client.desktop.ui.windowIconPainter
import xyz.obnorel.client.desktop.update.isNewerVersion
import xyz.obnorel.client.desktop.update.launchInstaller
import xyz.obnorel.client.diag.UserAction
import xyz.obnorel.client.health.detectForeignVpn
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.settings.LanguagePreference
import xyz.obnorel.client.settings.WindowBounds
import xyz.obnorel.client.state.AppState
import xyz.obnorel.client.update.WAKE_RECHECK_DELAY_MILLIS
import xyz.obnorel.client.update.nextUpdateCheckDelay
import xyz.obnorel.client.update.shouldRecheckAfterWake

/** The bot that also takes support questions and payments: the login bot the code names. */
internal const val BOT_URL = "https://t.me/$DEFAULT_BOT_USERNAME"
/** The news channel: the code names none, so a placeholder. */
internal const val CHANNEL_URL = "https://t.me/example_channel"
internal const val LOCATION_SETTINGS_URL = "ms-settings:privacy-location"

/** Service roles go to the privileged service; the window role starts once per user. */
fun main(args: Array<String>) {
    // Any role other than the window runs the privileged service and returns without building the
    // UI.
    if (ServiceRole.of(args) != ServiceRole.WINDOW) {
        runPrivilegedService(args)
        return
    }
    val dataDir = DesktopGraph.defaultDataDir()
    // When another window process holds the lock, this one only raises the show flag for it and
    // exits.
    if (!SingleInstance(dataDir.resolve(SingleInstance.FILE_NAME)).acquire()) {
        AppShowFlag().raise()
        return
    }
    // Both flags are cleared before the UI starts, so a request left from an earlier run neither
    // shows nor quits this one.
    AppShowFlag().clear()
    AppQuitFlag().clear()
    val graph = DesktopGraph(dataDir)
    val tunnel = DesktopTunnel(graph)
    // Leftover routes are removed before any connection can be made.
    tunnel.cleanupLeftoverRoutes()
    application { App(graph, tunnel) }
}

/**
 * Collects the tunnel, coordinator, login, guest and location flows as state, so any change
 * recomposes the screens; with windowed false only the content is composed.
 */
@Composable
internal fun ApplicationScope.App(graph: DesktopGraph, tunnel: DesktopTunnel, windowed: Boolean = true) {
    val app = this
    val scope = rememberCoroutineScope()
    val settings = graph.settings
    // Kept as State as well as its value, so suspending helpers can read the newest state after
    // the composition that launched them.
    val stateAsState = tunnel.state.collectAsState()
    val state = stateAsState.value
    val notice by tunnel.notice.collectAsState()
    val expiresAt by tunnel.subscriptionExpiresAt.collectAsState()
    val successorUrl by tunnel.successorUrl.collectAsState()
    val news by tunnel.news.collectAsState()
    val requiredVersion by graph.coordinator.requiredVersion.collectAsState()
    val localSpeeds by graph.coordinator.localSpeeds.collectAsState()
    val login by graph.login.state.collectAsState()
    val guest by graph.guest.state.collectAsState()
    val place by graph.location.place.collectAsState()

    // Each setting is read once, blocking, on first composition; after that the remembered value
    // drives the UI and every change is written back.
    var preference by remember { mutableStateOf(runBlocking { settings.language() }) }
    // The preference decides, and the system locale's language only matters when the preference
    // follows the system.
    val language = languageFor(preference, Locale.getDefault().language)
    var mode by remember { mutableStateOf(runBlocking { settings.connectionMode() }) }
    var selectedCountry by remember { mutableStateOf(runBlocking { settings.preferredCountry() }) }
    var killSwitch by remember { mutableStateOf(runBlocking { settings.killSwitchEnabled() }) }
    var fullTunnel by remember { mutableStateOf(runBlocking { settings.fullTunnelEnabled() }) }
    var autoConnect by remember { mutableStateOf(runBlocking { settings.autoConnectEnabled() }) }
    var trusted by remember { mutableStateOf(runBlocking { settings.trustedNetworks() }) }
    var channelVisited by remember { mutableStateOf(runBlocking { settings.channelVisited() }) }
    var newsLastSeen by remember { mutableStateOf(runBlocking { settings.newsLastSeenPostId() }) }
    // Starts false and is read from the system in the start effect.
    var autoStart by remember { mutableStateOf(false) }
    val lightTaskbar = remember { systemUsesLightTaskbar() }

    // Null until a country list is loaded.
    val countries = remember { mutableStateOf<List<CountryOption>?>(null) }
    val countriesFailed = remember { mutableStateOf(false) }
    // Set once the window is composed; stays null when there is no window, so every caller invokes
    // it null-safely.
    val raiseWindow = remember { mutableStateOf<(() -> Unit)?>(null) }
    val windowVisible = remember { mutableStateOf(true) }
    val alreadyRunning = remember { mutableStateOf(false) }
    // The state seen at the last change, so notifyOnStateChange can compare old and new.
    val previousState = remember { mutableStateOf(state) }
    val trayState = rememberTrayState()
    val trialOffer = remember { mutableStateOf<TrialOffer?>(null) }
    // Passed to both the scheduled and the manual update check, together with the status, busy
    // flag, file and version below.
    val updateLock = remember { Mutex() }
    val updateStatus = remember { mutableStateOf<Phrase>(Phrase.Raw("")) }
    val updateBusy = remember { mutableStateOf(false) }
    // The downloaded installer, if any: Home's update action launches it, or opens the update URL
    // when it is null.
    val updateFile = remember { mutableStateOf<Path?>(null) }
    // Empty means no update found; Home receives null for it.
    val updateVersion = remember { mutableStateOf("") }
    // Conflated, so several wakes before the update loop listens collapse into one.
    val wake = remember { Channel<Unit>(Channel.CONFLATED) }
    // A sequence number shared by the periodic and the focus-triggered network reads.
    val networkReadSeq = remember { AtomicInteger() }
    // Keeps at most one focus-triggered network read running at a time.
    val focusReadRunning = remember { AtomicBoolean() }
    val currentNetwork = remember { mutableStateOf<String?>(null) }
    val wifiNameHidden = remember { mutableStateOf(false) }
    var screen by remember { mutableStateOf(Screen.MAIN) }
    var closeAsked by remember { mutableStateOf(false) }
    var closeRemembered by remember { mutableStateOf(false) }
    var successorDismissed by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<DevicesResponse?>(null) }
    var devicesFailed by remember { mutableStateOf(false) }
    var revokeFailed by remember { mutableStateOf(false) }
    // Ids of devices whose revoke call is still running.
    var revoking by remember { mutableStateOf(emptySet<Long>()) }
    var thisDeviceId by remember { mutableStateOf<Long?>(null) }
    var telegramLinked by remember { mutableStateOf(false) }
    var linkState by remember { mutableStateOf<Phrase?>(null) }
    val diagnosticsSavedTo = remember { mutableStateOf<Phrase?>(null) }
    var diagnosticsReport by remember { mutableStateOf<String?>(null) }
    var traffic by remember { mutableStateOf(TrafficReading(0.0, 0.0, 0L)) }
    // Seconds since the connected effect last started, or null when not connected.
    var uptime by remember { mutableStateOf<Long?>(null) }
    var foreignVpn by remember { mutableStateOf<String?>(null) }
    // The remembered hide-or-quit answer for the close button, in its own file in the data folder.
    val closeStore = remember { CloseChoiceStore(graph.dataDir.resolve(CloseChoiceStore.FILE_NAME)) }
    // Saved bounds are adjusted against the current work area; when either coordinate is null the
    // platform places the window.
    val bounds = remember { initialWindowBounds(runBlocking { settings.windowBounds() }, currentWorkArea()) }
    val windowState = rememberWindowState(
        position = if (bounds.x != null && bounds.y != null) WindowPosition(bounds.x.dp, bounds.y.dp) else WindowPosition.PlatformDefault,
        size = DpSize(bounds.width.dp, bounds.height.dp),
    )
    // Repeated quit requests from the tray, the close dialog, the quit flag or the installer shut
    // the tunnel down only once before exiting.
    val quitting = remember { AtomicBoolean() }
    val quit: () -> Unit = {
        if (!quitting.getAndSet(true)) scope.launch { tunnel.shutdown(); exitApplication() }
    }
    // A remembered choice acts at once; with none stored the close dialog is shown.
    val requestClose: () -> Unit = {
        when (closeStore.load()) {
            CloseChoice.HIDE -> windowVisible.value = false
            CloseChoice.QUIT -> quit()
            null -> closeAsked = true
        }
    }
    // Picks by buttonAction on the state of the latest composition: connect when it says CONNECT,
    // otherwise disconnect.
    val connectToggle: () -> Unit = {
        scope.launch { if (buttonAction(state) == ButtonAction.CONNECT) tunnel.connect() else tunnel.disconnect() }
    }
    // The kill-switch toggle on Home and in Settings.
    val changeKillSwitch: (Boolean) -> Unit = { on ->
        killSwitch = on
        scope.launch { graph.coordinator.noteUserAction(UserAction.KillSwitchChanged(on)); settings.setKillSwitchEnabled(on) }
    }
    // Refreshes what the settings screen shows that is not in settings: the report, this device's
    // id, the device list and whether Telegram is linked. A failed device fetch sets
    // devicesFailed, while a failed session fetch leaves telegramLinked as it was.
    val loadSettingsData: () -> Unit = {
        scope.launch {
            diagnosticsReport = diagnosticsReport(graph, tun = notice?.mode == TunnelMode.TUN)
            thisDeviceId = graph.session.deviceId()
            runCatching { graph.api.devices() }.onSuccess { devices = it; devicesFailed = false }.onFailure { devicesFailed = true }
            runCatching { graph.api.session(metered = graph.networkInfo.isMetered()) }.onSuccess { telegramLinked = it.telegramLinked }
        }
    }
    // Success finishes sign-in, the device limit goes to onDeviceLimitShown with the raise hook,
    // and any other result is left to the login screen.
    val handleSignIn: suspend (LoginState) -> Unit = { result ->
        when (result) {
            is LoginState.Success -> completeSignIn(app, tunnel, graph, raiseWindow, countries, countriesFailed, result)
            is LoginState.DeviceLimit -> onDeviceLimitShown(graph, raiseWindow, result)
            else -> Unit
        }
    }

    // Start: the saved session, the countries, the trial offer, then auto-connect off trusted networks.
    LaunchedEffect(Unit) {
        // Blocking system queries run on the IO dispatcher; a failed foreign-VPN check just leaves
        // the warning off.
        autoStart = withContext(Dispatchers.IO) { isAutoStartEnabled(AutoStart()) }
        foreignVpn = withContext(Dispatchers.IO) { runCatching { detectForeignVpn(listNetworkAdapters(), "OpenDoor")?.displayName }.getOrNull() }
        // A failed restore is ignored; the state check after it decides whether to go on.
        runCatching { tunnel.restoreSession() }
        // Still signed out: no countries, no offer and no auto-connect.
        if (tunnel.state.value == AppState.SignedOut) return@LaunchedEffect
        loadCountriesOnStart(app, graph, countries, countriesFailed)
        checkTrialOffer(trialOffer, stateAsState, graph)
        val network = withContext(Dispatchers.IO) { runCatching { graph.networkInfo.name() }.getOrNull() }
        // Auto-connects only from Idle, so a connection the restore already started is left alone,
        // and never on a trusted network; the name is null when it cannot be read.
        if (autoConnect && tunnel.state.value == AppState.Idle && !settings.isTrusted(network, trusted)) tunnel.connect()
    }
    // Runs again on every state change.
    LaunchedEffect(state) {
        notifyOnStateChange(language, stateAsState, previousState, windowVisible, trayState)
        if (state == AppState.SignedIn) checkTrialOffer(trialOffer, stateAsState, graph)
    }
    // While connected: uptime, and the traffic meter in TUN mode.
    LaunchedEffect(state is AppState.Connected, notice?.mode) {
        // Keyed on being connected and on the tunnel mode, so it restarts when either changes;
        // leaving Connected stops the meter and clears uptime.
        if (state !is AppState.Connected) {
            graph.traffic.stop()
            uptime = null
            return@LaunchedEffect
        }
        // The traffic meter is started only in TUN mode.
        if (notice?.mode == TunnelMode.TUN) graph.traffic.start()
        // Uptime counts from the start of this effect, so a mode change mid-connection resets it
        // to zero.
        val since = System.currentTimeMillis()
        while (true) {
            uptime = (System.currentTimeMillis() - since) / 1000
            traffic = graph.traffic.reading()
            delay(1_000)
        }
    }
    // A second start raises this window; the installer asks it to quit.
    LaunchedEffect(Unit) {
        // The show flag is cleared before acting, so one request raises the window once; the
        // already-running notice is reset later by resetAlreadyRunning.
        while (true) {
            delay(AppQuitFlag.POLL_MILLIS)
            if (AppShowFlag().requested()) {
                AppShowFlag().clear()
                windowVisible.value = true
                raiseWindow.value?.invoke()
                alreadyRunning.value = true
                launch { resetAlreadyRunning(alreadyRunning) }
            }
            if (AppQuitFlag().requested()) quit()
        }
    }
    // Updates: on schedule, and again after the machine wakes.
    LaunchedEffect(Unit) {
        // Retries carry over from one round to the next and come back from the plan.
        var retries = 0
        while (true) {
            val report = runUpdateCheck(updateLock, updateStatus, updateBusy, graph, app, updateFile, updateVersion)
            // The next wait depends on whether the last check reached the server and on retries
            // used so far; a wake signal cuts the wait short.
            val plan = nextUpdateCheckDelay(report.reached, retries)
            retries = plan.retriesUsed
            withTimeoutOrNull(plan.delayMillis) { waitForWake(wake) }
        }
    }
    LaunchedEffect(Unit) {
        // Sleep is detected by comparing each tick with when it was due; wakeGapMillis returns a
        // gap only when the tick came late enough.
        var expected = System.currentTimeMillis() + WAKE_POLL_MILLIS
        while (true) {
            delay(WAKE_POLL_MILLIS)
            val now = System.currentTimeMillis()
            wakeGapMillis(expected, now)?.let { gap ->
                graph.log.append("wake — the machine slept for about ${gap / 1000} s")
                // After a settle delay, a long enough sleep also wakes the update loop; the tunnel
                // is rechecked either way, then frame timings are sampled for the log.
                launch {
                    delay(WAKE_RECHECK_DELAY_MILLIS)
                    if (shouldRecheckAfterWake(gap)) wake.trySend(Unit)
                    recheckTunnel(tunnel)
                    val start = withFrameNanos { it }
                    val intervals = mutableListOf<Long>()
                    var last = start
                    // Collects frame-to-frame intervals until FRAME_SAMPLE_NANOS have passed since
                    // the first frame.
                    while (last - start < FRAME_SAMPLE_NANOS) withFrameNanos { intervals += it - last; last = it }
                    graph.log.append("frames after wake — median ${medianFrameMillis(intervals)} ms")
                }
            }
            // The next due time is taken from now, so one late tick does not make the following
            // one look late too.
            expected = now + WAKE_POLL_MILLIS
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            // Rereads the network name on the IO dispatcher once a minute.
            withContext(Dispatchers.IO) { readNetworkName(networkReadSeq, graph.networkInfo, currentNetwork, wifiNameHidden) }
            delay(60_000)
        }
    }
    LaunchedEffect(windowState) {
        // collectLatest with a half-second delay saves only after size and position stop changing
        // for that long.
        snapshotFlow { windowState.size to windowState.position }.collectLatest { (size, position) ->
            delay(500)
            // An unspecified position is saved as null, so the next start lets the platform place
            // the window.
            val x = if (position.isSpecified) position.x.value.toInt() else null
            val y = if (position.isSpecified) position.y.value.toInt() else null
            settings.setWindowBounds(WindowBounds(size.width.value.toInt(), size.height.value.toInt(), x, y))
        }
    }

    // The window's content; a test composes it without the window and the tray (frame = null).
    val content: @Composable (WindowScope?) -> Unit = { frame ->
        OpenDoorTheme {
            AppSurface {
                BelowTitleBar {
                    when {
                        // Signed out always shows login, whatever screen was last chosen.
                        state == AppState.SignedOut -> LoginScreen(
                            language = language,
                            state = login,
                            onSignIn = { scope.launch { signInAndHandle(app, tunnel, graph, raiseWindow, countries, countriesFailed) } },
                            onOpenBot = { link -> openLink(telegramTarget(link, telegramDesktopInstalled()), graph.log::append) },
                            onSendEmailCode = { email -> scope.launch { graph.login.requestEmailCode(email) } },
                            onSignInWithCode = { email, code -> scope.launch { handleSignIn(graph.login.signInWithEmailCode(email, code)) } },
                            onEnableGuest = { scope.launch { enableGuest(graph) } },
                            guest = guest,
                            onDismissFailure = { graph.login.dismissFailure() },
                            onLimitRevoke = { id -> scope.launch { handleSignIn(graph.login.revokeAndContinue(id)) } },
                            onLimitRetry = { scope.launch { retryRegistrationAndSignIn(app, tunnel, graph, raiseWindow, countries, countriesFailed) } },
                            onLimitCancel = { graph.login.cancelDeviceLimit() },
                            splash = splashImage,
                            encodeQr = LoginQrEncoder,
                            device = LoginDevice.DESKTOP,
                        )
                        // fullTunnelDegraded is true whenever the tunnel notice carries a refusal.
                        screen == Screen.SETTINGS -> SettingsScreen(
                            model = settingsModelFrom(
                                language = language,
                                preference = preference,
                                signedIn = true,
                                fullTunnelEnabled = fullTunnel,
                                autoConnectEnabled = autoConnect,
                                killSwitchEnabled = killSwitch,
                                autoStartEnabled = autoStart,
                                appVersion = APP_VERSION,
                                updateStatus = updateStatus.value,
                                updateBusy = updateBusy.value,
                                login = login,
                                linkState = linkState,
                                diagnosticsReport = diagnosticsReport,
                                diagnosticsSavedTo = diagnosticsSavedTo.value,
                                devices = devices,
                                devicesFailed = devicesFailed,
                                thisDeviceId = thisDeviceId,
                                revokeFailed = revokeFailed,
                                revokingDeviceIds = revoking,
                                currentNetwork = currentNetwork.value,
                                wifiNameHidden = wifiNameHidden.value,
                                trustedNetworks = trusted,
                                telegramLinked = telegramLinked,
                                fullTunnelDegraded = notice?.refusal != null,
                            ),
                            onBack = { screen = Screen.MAIN },
                            onSwitch = { id, on ->
                                scope.launch {
                                    // Full tunnel is saved before refreshTunRequested, so the
                                    // cached flag and the next core start see the new value; the
                                    // reconnect then carries the current disconnect count.
                                    when (id) {
                                        SWITCH_FULL_TUNNEL -> {
                                            fullTunnel = on
                                            graph.coordinator.noteUserAction(UserAction.FullTunnelChanged(on))
                                            settings.setFullTunnelEnabled(on)
                                            graph.refreshTunRequested()
                                            tunnel.reconnectForSetting(SWITCH_FULL_TUNNEL, requestedAfterDisconnects = tunnel.disconnectsSoFar())
                                        }
                                        SWITCH_KILL_SWITCH -> changeKillSwitch(on)
                                        SWITCH_AUTOCONNECT -> { autoConnect = on; settings.setAutoConnectEnabled(on) }
                                        // Autostart is read back after the change, so the switch
                                        // shows what the system holds even when enabling fails.
                                        SWITCH_AUTOSTART -> autoStart = withContext(Dispatchers.IO) {
                                            if (on) AutoStart().enable() else AutoStart().disable()
                                            isAutoStartEnabled(AutoStart())
                                        }
                                    }
                                }
                            },
                            onCheckUpdate = { scope.launch { checkForUpdates(updateLock, updateStatus, updateBusy, graph, app, updateFile, updateVersion) } },
                            onSelectLanguage = { id -> preference = LanguagePreference.valueOf(id); scope.launch { settings.setLanguage(preference) } },
                            onLinkTelegram = {
                                scope.launch {
                                    // The returned phrase is shown on the settings screen, and the
                                    // callback marks the account linked.
                                    linkState = linkTelegramFromSettings(graph, tunnel) { telegramLinked = true }
                                }
                            },
                            onOpenBot = { (login as? LoginState.AwaitingConfirmation)?.let { openLink(telegramTarget(it.deepLink, telegramDesktopInstalled()), graph.log::append) } },
                            onSignOut = { scope.launch { signOutFromSettings(tunnel::signOut); screen = Screen.MAIN } },
                            onDeleteAccount = { openLink(DELETE_ACCOUNT_URL, graph.log::append) },
                            onCopyReport = { diagnosticsReport?.let { copyToClipboard(it); diagnosticsSavedTo.value = Phrase.of(Str.REPORT_COPIED) } },
                            onSaveReport = {
                                val report = diagnosticsReport
                                if (report != null) scope.launch(Dispatchers.IO) { saveDiagnosticsReport(graph, report, text(language, Str.REPORT_FILE_NAME) + ".txt", diagnosticsSavedTo) }
                            },
                            onRevokeDevice = { id ->
                                scope.launch {
                                    // The id stays in revoking while the call runs; revoking this
                                    // device signs out and returns to Home, any other outcome
                                    // reloads the settings data.
                                    revoking = revoking + id
                                    val outcome = revokeDeviceFromSettings(id, thisDeviceId, { revokeDeviceById(graph, it) }, { signOutThisDevice(tunnel::signOut) }, graph.log::append)
                                    revoking = revoking - id
                                    revokeFailed = outcome == RevokeOutcome.FAILED
                                    if (outcome == RevokeOutcome.SIGNED_OUT) screen = Screen.MAIN else loadSettingsData()
                                }
                            },
                            onTrustCurrent = { on ->
                                currentNetwork.value?.let { name ->
                                    trusted = if (on) trusted + name else trusted.filterNot { it.equals(name, ignoreCase = true) }.toSet()
                                    // Trusting adds the current name, untrusting drops every entry
                                    // equal to it ignoring case, and with no known name nothing
                                    // changes; the whole set is then saved.
                                    scope.launch { settings.setTrustedNetworks(trusted) }
                                }
                            },
                            onForgetNetwork = { name -> trusted = trusted - name; scope.launch { settings.setTrustedNetworks(trusted) } },
                            onOpenSystemSettings = { openLink(LOCATION_SETTINGS_URL, graph.log::append) },
                        )
                        else -> HomeScreen(
                            model = homeModelFrom(
                                language = language,
                                extraAttention = if (alreadyRunning.value) text(language, Str.ALREADY_RUNNING) else null,
                                state = state,
                                countries = withLocalSpeeds(countries.value.orEmpty(), localSpeeds),
                                selectedCountry = selectedCountry,
                                traffic = traffic,
                                uptimeSeconds = uptime,
                                killSwitchEnabled = killSwitch,
                                updateVersion = updateVersion.value.ifEmpty { null },
                                notice = notice,
                                lastError = if (countriesFailed.value) text(language, Str.COUNTRY_LOAD_FAILED) else null,
                                subscriptionLine = subscriptionLineFor(language, expiresAt),
                                channelBadge = channelBadgeFor(news, channelVisited, newsLastSeen),
                                mode = mode,
                                whitelistAvailable = countries.value.orEmpty().any { it.whitelistEntry },
                                requiredVersion = requiredVersion?.required?.takeIf { isNewerVersion(APP_VERSION, it) },
                                foreignVpn = foreignVpn,
                                place = place,
                                offer = offerFor(language, state, trialOffer.value),
                            ),
                            language = language,
                            onToggleConnection = connectToggle,
                            onSelectMode = { id ->
                                val before = mode
                                mode = ConnectionMode.valueOf(id)
                                scope.launch {
                                    // applyConnectionMode is only tried when settingNeedsReconnect
                                    // holds, and a false result falls back to a reconnect.
                                    graph.coordinator.noteUserAction(UserAction.ModeSelected(mode, sameAsBefore = mode == before))
                                    settings.setConnectionMode(mode)
                                    if (settingNeedsReconnect(stateAsState.value) && !graph.coordinator.applyConnectionMode()) tunnel.reconnectForSetting("mode")
                                }
                            },
                            onSelectCountry = { id ->
                                val before = selectedCountry
                                selectedCountry = id
                                scope.launch {
                                    // sameAsBefore marks a repeat click on the item already
                                    // selected.
                                    graph.coordinator.noteUserAction(UserAction.CountrySelected(id, sameAsBefore = id == before))
                                    settings.setPreferredCountry(selectedCountry)
                                    // switchCountry is tried first; when it returns false and the
                                    // state needs it, the tunnel reconnects, skipping that when it
                                    // is already on that country.
                                    if (!tunnel.switchCountry(selectedCountry) && settingNeedsReconnect(stateAsState.value)) {
                                        tunnel.reconnectForSetting("country", skipIfAlreadyThere = true)
                                    }
                                }
                            },
                            onKillSwitchChange = changeKillSwitch,
                            onUpdate = {
                                val file = updateFile.value
                                if (file == null) {
                                    // With no downloaded installer, the required version's update
                                    // URL is opened instead, when it is not blank.
                                    requiredVersion?.updateUrl?.takeIf { it.isNotBlank() }?.let { openLink(it, graph.log::append) }
                                } else {
                                    updateStatus.value = Phrase.of(Str.UPDATE_INSTALLING)
                                    scope.launch {
                                        // launchInstaller gets the quit-flag reader; on success
                                        // the app quits, otherwise a failure status is shown.
                                        if (launchInstaller(file, AppQuitFlag()::requested, graph.log::append)) quit()
                                        else updateStatus.value = Phrase.of(Str.UPDATE_START_FAILED)
                                    }
                                }
                            },
                            onOffer = {
                                scope.launch {
                                    // An available trial is activated in place; otherwise the bot
                                    // is opened.
                                    if (trialOffer.value?.available == true) {
                                        activateTrialOffer(trialOffer, stateAsState, graph, tunnel)
                                    } else {
                                        openLink(BOT_URL, graph.log::append)
                                    }
                                }
                            },
                            onSupport = { openLink(BOT_URL, graph.log::append) },
                            onChannel = {
                                openLink(CHANNEL_URL, graph.log::append)
                                channelVisited = true
                                newsLastSeen = news?.latestPostId ?: newsLastSeen
                                scope.launch { settings.setChannelVisited(true); settings.setNewsLastSeenPostId(newsLastSeen) }
                            },
                            onOpenSettings = { screen = Screen.SETTINGS; diagnosticsSavedTo.value = null; linkState = null; loadSettingsData() },
                        )
                    }
                }
                // Only a real window gets the drawn title bar; the null frame used without a
                // window skips it.
                frame?.TitleBarOverlay(onMinimise = { windowState.isMinimized = true }, onClose = requestClose)
            }
            val successor = successorUrl
            // Shown until confirmed or dismissed once in this run; the dismissal is not stored.
            if (successor != null && !successorDismissed) {
                ConfirmDialog(
                    text = ConfirmText(
                        title = text(language, Str.SUCCESSOR_TITLE),
                        body = text(language, Str.SUCCESSOR_BODY),
                        confirmLabel = text(language, Str.ACTION_OPEN_SUCCESSOR),
                        cancelLabel = text(language, Str.ACTION_CLOSE),
                    ),
                    onConfirm = { openLink(successor, graph.log::append); successorDismissed = true },
                    onDismiss = { successorDismissed = true },
                )
            }
            if (closeAsked) {
                // The body differs while a connection is up, starting or reconnecting.
                val live = state is AppState.Connected || state is AppState.Connecting || state is AppState.Reconnecting
                CloseDialog(
                    title = text(language, Str.CLOSE_TITLE),
                    body = text(language, if (live) Str.CLOSE_BODY else Str.CLOSE_BODY_IDLE),
                    rememberLabel = text(language, Str.CLOSE_REMEMBER),
                    hideLabel = text(language, Str.ACTION_HIDE),
                    quitLabel = text(language, Str.ACTION_QUIT),
                    remembered = closeRemembered,
                    onRememberChange = { closeRemembered = it },
                    onHide = {
                        if (closeRemembered) closeStore.save(CloseChoice.HIDE)
                        closeAsked = false
                        windowVisible.value = false
                    },
                    onQuit = {
                        if (closeRemembered) closeStore.save(CloseChoice.QUIT)
                        closeAsked = false
                        quit()
                    },
                    onDismiss = { closeAsked = false },
                )
            }
        }
    }
    // Without a window, the content is composed alone, with no tray and no window effects.
    if (!windowed) {
        content(null)
        return
    }

    // The tray icon follows the state and the taskbar theme; the connect item is left out while
    // signed out.
    Tray(
        icon = trayIconPainter(state, lightTaskbar),
        state = trayState,
        tooltip = text(language, Str.TRAY_TOOLTIP, text(language, statusKey(state))),
        onAction = { windowVisible.value = true; raiseWindow.value?.invoke() },
        menu = {
            Item(text(language, Str.APP_TITLE), onClick = { windowVisible.value = true; raiseWindow.value?.invoke() })
            if (state != AppState.SignedOut) {
                Item(text(language, if (buttonAction(state) == ButtonAction.CONNECT) Str.ACTION_CONNECT else Str.ACTION_DISCONNECT), onClick = connectToggle)
            }
            Item(text(language, Str.ACTION_QUIT), onClick = quit)
        },
    )

    // Undecorated because the title bar is drawn by the content; visibility follows windowVisible,
    // so hiding leaves the app running in the tray.
    Window(
        onCloseRequest = requestClose,
        state = windowState,
        visible = windowVisible.value,
        undecorated = true,
        title = text(language, Str.APP_TITLE),
        icon = windowIconPainter(lightTaskbar),
    ) {
        DisposableEffect(window) {
            window.minimumSize = Dimension(MIN_WINDOW_WIDTH, MIN_WINDOW_HEIGHT)
            window.iconImages = taskbarIconImages()
            window.addWindowFocusListener(object : WindowAdapter() {
                override fun windowGainedFocus(e: WindowEvent) {
                    // Each focus gain rereads the network name unless such a read is already
                    // running; the flag and the shared sequence number go to focusReadNetwork.
                    if (!focusReadRunning.getAndSet(true)) {
                        scope.launch(Dispatchers.IO) { focusReadNetwork(networkReadSeq, focusReadRunning, graph, currentNetwork, wifiNameHidden) }
                    }
                }
            })
            // Un-minimises and brings the window to the front; the tray, the show flag and sign-in
            // reach the window only through this hook.
            raiseWindow.value = {
                windowVisible.value = true
                window.isMinimized = false
                window.toFront()
            }
            RaiseWindowDisposable(raiseWindow)
        }
        DisposableEffect(window) {
            // Rounded corners are attached once per window, with nothing to undo on dispose.
            RoundedWindow.attach(window)
            EmptyDisposable()
        }
        // Passing the window scope lets the content draw the title bar overlay.
        content(this)
    }
}
