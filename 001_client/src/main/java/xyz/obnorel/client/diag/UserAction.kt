package xyz.obnorel.client.diag

import xyz.obnorel.client.mode.ConnectionMode

/**
 * User interactions. [sameAsBefore] means the user re-selected the current value.
 */
sealed class UserAction {
    data class ModeSelected(val mode: ConnectionMode, val sameAsBefore: Boolean = false) : UserAction()
    /**
     * A null country is a valid selection; sameAsBefore defaults to false, so omitting it reports
     * a change.
     */
    data class CountrySelected(val country: String?, val sameAsBefore: Boolean = false) : UserAction()
    data class KillSwitchChanged(val enabled: Boolean) : UserAction()
    data class FullTunnelChanged(val enabled: Boolean) : UserAction()
}
