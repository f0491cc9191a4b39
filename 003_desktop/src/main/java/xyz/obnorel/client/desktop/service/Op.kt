/*
 * String constants naming each request kind: hello, tunnel up, down and active switch, three route
 * operations, and kill-switch on and off.
 */
package xyz.obnorel.client.desktop.service

/** Pipe `op` words. */
object Op {
    const val HELLO = "hello"
    const val TUNNEL_UP = "tunnel_up"
    const val TUNNEL_DOWN = "tunnel_down"
    const val SWITCH_ACTIVE = "switch_active"
    const val ROUTES_BYPASS = "routes_bypass"
    const val ROUTES_DEFAULT = "routes_default"
    const val ROUTES_CLEAR = "routes_clear"
    const val KILL_SWITCH_ON = "kill_switch_on"
    const val KILL_SWITCH_OFF = "kill_switch_off"
}
