package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.session.SessionRepository
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState

/**
 * Holds the suspending flows that clear local data on sign-out, restore a saved
 * session, and re-check the subscription, all run under the coordinator's mutex.
 */
class AppCoordinator(
    private val api: ApiClient,
    private val sessionRepo: SessionRepository,
    private val cache: ConfigCache,
    private val diag: DiagnosticsBuffer,
    private val networkInfo: NetworkInfo,
) {
    private val _state = MutableStateFlow<AppState>(AppState.Loading)

    private val mutex = Mutex()

    /**
     * Clears the config cache and diagnostics buffer, ignoring failures of either,
     * then signals sign-out.
     */
    suspend fun onSignedOut() = mutex.withLock {
        runCatching { cache.clear() }
        runCatching { diag.clear() }
        dispatch(AppEvent.SignedOut)
    }

    /**
     * Restores a saved session while signed out, provided both a JWT and a device
     * token are stored.
     *
     * If the session request fails, the subscription is treated as active.
     */
    suspend fun restoreSession() {
        mutex.withLock {
            if (_state.value != AppState.SignedOut) return@withLock
            sessionRepo.jwt() ?: return@withLock
            sessionRepo.deviceToken() ?: return@withLock

            val active = try {
                val session = api.session(networkInfo.isMetered())
                applySession(session)
                session.subscription.active
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                true
            }
            dispatch(AppEvent.SignedIn(active))
        }
    }

    suspend fun recheckSubscription(): Boolean = mutex.withLock {
        recheckSubscriptionLocked(unreachableMeansActive = false)
    }
}
