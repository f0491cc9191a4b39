package xyz.obnorel.client.desktop

/* What the kill switch should do: engage, release, or stay as it is. */
internal enum class KillSwitchAction { ENGAGE, RELEASE, NOTHING }
