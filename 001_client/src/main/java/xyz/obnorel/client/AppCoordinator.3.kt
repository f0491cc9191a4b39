package xyz.obnorel.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.MinVersionDto
import xyz.obnorel.client.api.NewsDto
import xyz.obnorel.client.api.SessionResponse
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState

class AppCoordinator(
    private val api: ApiClient,
    private val store: SecureStore,
    private val tunnel: TunnelController,
    private val local: LocalEndpoints,
    private val standieClient: StandieRelayClient,
    private val diag: DiagnosticsBuffer,
    private val updateCheck: UpdateCheck,
    private val networkInfo: NetworkInfo,
    private val clientVersion: String,
    private val onAuthInvalidated: () -> Unit,
    private val onMirrors: (List<String>) -> Unit,
    private val billingCountry: () -> String,
) {
    private val _state = MutableStateFlow<AppState>(AppState.Unregistered)
    /** The coordinator's state. */
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val _successorUrl = MutableStateFlow<String?>(null)
    /**
     * The address to reinstall from, if there is one; null means no successor
     * exists. It reflects what the last session revealed.
     */
    val successorUrl: StateFlow<String?> = _successorUrl.asStateFlow()

    private val _subscriptionExpiresAt = MutableStateFlow<String?>(null)
    /** When the current period ends; null when the subscription is not active. */
    val subscriptionExpiresAt: StateFlow<String?> = _subscriptionExpiresAt.asStateFlow()

    private val _news = MutableStateFlow(NewsDto.EMPTY)
    /** Operator news and maintenance. */
    val news: StateFlow<NewsDto> = _news.asStateFlow()

    private val _requiredVersion = MutableStateFlow(MinVersionDto.BLOCK_NOTHING)
    /** The minimum version the server requires. */
    val requiredVersion: StateFlow<MinVersionDto> = _requiredVersion.asStateFlow()

    /** Why the last connect attempt was refused. */
    private val _connectRefusal = MutableStateFlow<ApiErrorCode?>(null)
    val connectRefusal: StateFlow<ApiErrorCode?> = _connectRefusal.asStateFlow()

    private val mutex = Mutex()

    /**
     * Re-reads the session to reflect the subscription right now.
     *
     * Runs with the mutex held: this is called from inside [connect]'s own
     * withLock block, and Mutex is not reentrant.
     *
     * @return what the fresh read concluded. On failure it returns
     * [unreachableMeansActive] unchanged, so a caller that already trusted the
     * snapshot does not start second-guessing it.
     */
    private suspend fun recheckSubscriptionLocked(unreachableMeansActive: Boolean): Boolean {
        if (_state.value != AppState.SignedIn) return false
        val active = try {
            val session = api.session(metered = networkInfo.isMetered)
            applySession(session)
            session.subscription.active
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            unreachableMeansActive
        }
        // An active subscription is dispatched so the state machine reflects it.
        if (active) dispatch(AppEvent.SignedIn(subscriptionActive = true))
        return active
    }

    /**
     * Copies whatever the server just said into the flows the interface reads.
     */
    private fun applySession(session: SessionResponse) {
        _successorUrl.value = session.successor?.url
        _subscriptionExpiresAt.value = session.subscription.expiresAt.takeIf { session.subscription.active }
        _news.value = session.news
        _requiredVersion.value = session.minVersion
        onMirrors(session.mirrors?.api ?: emptyList())
    }

    /**
     * Requests a connection: rechecks the subscription when signed in, then
     * acquires a config and raises the tunnel, recording a failure if that
     * does not succeed.
     */
    suspend fun connect(
        prefetched: PrefetchedConfig? = null,
        onPrefetchedDiscarded: (() -> Unit)? = null,
    ) {
        mutex.withLock {
            // Refresh the subscription first; an unreachable server counts as active.
            if (_state.value == AppState.SignedIn) {
                recheckSubscriptionLocked(unreachableMeansActive = true)
            }

            dispatch(AppEvent.ConnectRequested)
            if (_state.value !is AppState.Connecting) return

            if (!acquireConfigAndRaiseTunnel(prefetched, onPrefetchedDiscarded)) {
                dispatch(AppEvent.ConnectFailed)
                diag.record(DiagEvent.ConnectFailed(_connectRefusal.value))
            }
        }
    }

}
