/*
 * Fetches the guest configuration from the API, converts its outbounds and starts the core in
 * telegram-only mode, publishing progress as a GuestState. Both enable and disable hold one mutex,
 * so a start and a stop never interleave. The state moves OFF to STARTING, then to ON, UNAVAILABLE
 * or FAILED; disable returns it to OFF.
 */
package xyz.obnorel.client.desktop

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.api.toOutboundConfig
import xyz.obnorel.client.design.GuestState
import xyz.obnorel.client.desktop.core.DesktopVpnCore

/*
 * Guest access: fetches the guest configuration and brings up a tunnel that carries Telegram only.
 */
class GuestAccess internal constructor(
    private val api: ApiClient,
    private val core: DesktopVpnCore,
    private val log: (String) -> Unit = {},
) {
    // Written only while the mutex is held; callers observe it through state.
    private val _state = MutableStateFlow(GuestState.OFF)

    val state: StateFlow<GuestState> = _state.asStateFlow()

    private val mutex = Mutex()

    /** Idempotent; returns whether the guest tunnel is up. */
    suspend fun enable(): Boolean = mutex.withLock {
        // Only ON returns early, so calling enable again from FAILED or UNAVAILABLE retries the
        // fetch.
        if (_state.value == GuestState.ON) return@withLock true
        _state.value = GuestState.STARTING
        val config = try {
            api.guestConfig()
        } catch (e: CancellationException) {
            // Rethrown so the catch-all below cannot record a cancelled request as FAILED; the
            // state goes back to OFF, since no tunnel is starting any more.
            _state.value = GuestState.OFF
            throw e
        } catch (e: ApiError.Unavailable) {
            // Unavailable gets its own state, apart from other failures, and logs at most 80
            // characters of the detail.
            log("guest unavailable — ${e.detail.take(80)}")
            _state.value = GuestState.UNAVAILABLE
            return@withLock false
        } catch (e: Exception) {
            log("guest config failed — ${e::class.simpleName}: ${e.message}")
            _state.value = GuestState.FAILED
            return@withLock false
        }
        val outbounds = config.outbounds.map(JsonObject::toOutboundConfig)
        // Checked here because first() below would throw on an empty list.
        if (outbounds.isEmpty()) {
            log("guest config without a single outbound")
            _state.value = GuestState.FAILED
            return@withLock false
        }
        val tag = outbounds.first().tag
        try {
            core.startTelegramOnly(outbounds, tag)
            log("guest tunnel up — ${outbounds.size} outbound(s), telegram only")
            _state.value = GuestState.ON
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("guest tunnel failed — ${e::class.simpleName}: ${e.message}")
            _state.value = GuestState.FAILED
            false
        }
    }

    /** Idempotent. */
    suspend fun disable() {
        mutex.withLock {
            // Any state other than OFF, including FAILED or UNAVAILABLE, still goes on to call
            // core.stop().
            if (_state.value == GuestState.OFF) return@withLock
            // A failed stop is only logged; the state still becomes OFF.
            runCatching { core.stop() }.exceptionOrNull()?.let {
                log("guest tunnel stop failed — ${it.message}")
            }
            _state.value = GuestState.OFF
        }
    }
}
