package xyz.obnorel.client

import xyz.obnorel.client.api.ConnectResponse
import xyz.obnorel.client.api.SessionResponse
import xyz.obnorel.client.core.OutboundConfig

/**
 * A resolved server to connect to: the [response] and its [outbounds], plus the
 * [session] they belong to.
 */
internal data class ServerConnectOutcome(
    val response: ConnectResponse,
    val outbounds: List<OutboundConfig>,
    val session: SessionResponse,
    val pinned: Boolean,
    /**
     * The country the user asked for, if any.
     */
    val requestedCountry: String? = null,
    /**
     * True when the chosen server is kept even though it could not be verified.
     */
    val held: Boolean = false,
)
