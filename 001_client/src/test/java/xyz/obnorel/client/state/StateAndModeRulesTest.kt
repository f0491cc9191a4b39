package xyz.obnorel.client.state

import kotlinx.serialization.json.JsonObject
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.mode.orderForMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class StateAndModeRulesTest {
    @Test
    fun `nextState follows the subscription and ignores events that do not apply`() {
        assertEquals(AppState.Idle, nextState(AppState.SignedOut, AppEvent.SignedIn(true)))
        assertEquals(AppState.SignedIn, nextState(AppState.SignedOut, AppEvent.SignedIn(false)))
        assertEquals(AppState.Connected("n"), nextState(AppState.Connected("n"), AppEvent.SignedIn(false)))
        assertEquals(AppState.SignedIn, nextState(AppState.Connected("n"), AppEvent.SubscriptionLapsed))
        assertEquals(AppState.SignedOut, nextState(AppState.Connected("n"), AppEvent.SignedOut))
    }

    @Test
    fun `nextState connection lifecycle`() {
        assertEquals(AppState.Connecting, nextState(AppState.Idle, AppEvent.ConnectRequested))
        assertEquals(AppState.SignedIn, nextState(AppState.SignedIn, AppEvent.ConnectRequested))
        assertEquals(AppState.Connected("b"), nextState(AppState.Reconnecting("a"), AppEvent.ConnectSucceeded("b")))
        assertEquals(AppState.Idle, nextState(AppState.Idle, AppEvent.ConnectSucceeded("b")))
        assertEquals(AppState.Reconnecting("a"), nextState(AppState.Connected("a"), AppEvent.TunnelDropped))
        assertEquals(AppState.Idle, nextState(AppState.Reconnecting("a"), AppEvent.ConnectFailed))
        assertEquals(AppState.Idle, nextState(AppState.Connecting, AppEvent.DisconnectRequested))
        assertEquals(AppState.Connecting, nextState(AppState.Connecting, AppEvent.SwitchedTo("b")))
    }

    private fun ob(tag: String) = OutboundConfig(tag, JsonObject(emptyMap()))
    private fun tags(list: List<OutboundConfig>) = list.map { it.tag }

    @Test
    fun `orderForMode sorts transports within each node and keeps node order`() {
        val obs = listOf(ob("a-hy2"), ob("b-grpc"), ob("a-tcp"), ob("a-xhttp"), ob("b-tcp"))
        val byNode = mapOf("a-hy2" to "a", "a-tcp" to "a", "a-xhttp" to "a", "b-grpc" to "b", "b-tcp" to "b")
        assertEquals(listOf("a-tcp", "a-xhttp", "a-hy2", "b-tcp", "b-grpc"), tags(orderForMode(obs, ConnectionMode.FAST, byNode)))
        assertEquals(listOf("a-xhttp", "a-hy2", "a-tcp", "b-grpc", "b-tcp"), tags(orderForMode(obs, ConnectionMode.STEADY, byNode)))
        assertSame(obs, orderForMode(obs, ConnectionMode.AUTO, byNode))
        assertSame(obs, orderForMode(obs, ConnectionMode.WHITELIST, byNode))
        // Without a node map every tag is its own node, so nothing moves.
        assertEquals(tags(obs), tags(orderForMode(obs, ConnectionMode.FAST)))
    }
}
