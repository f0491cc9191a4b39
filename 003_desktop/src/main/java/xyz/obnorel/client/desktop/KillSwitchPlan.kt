package xyz.obnorel.client.desktop

/** What the kill-switch should do per layer. */
internal data class KillSwitchPlan(
    val routes: KillSwitchAction,
    val firewall: KillSwitchAction,
    val wfp: KillSwitchAction,
)
