package xyz.obnorel.client.design

/**
 * Data class, so models compare by value. Null updateStatus or a null block means that item is
 * absent, and updateBusy defaults to false.
 */
data class SettingsModel(
    val title: String,
    val backLabel: String,
    val connectionTitle: String,
    val switches: List<SwitchItem>,
    val appTitle: String,
    val versionLine: String,
    val checkUpdateLabel: String,
    val updateStatus: String? = null,
    val updateBusy: Boolean = false,
    val languageTitle: String,
    val languages: List<ChoiceItem>,
    /** Секция «Аккаунт»; null — секции нет. */
    val account: AccountBlock? = null,
    /** Диагностика; null — секции нет. */
    val diagnostics: DiagnosticsBlock? = null,
    /** Устройства аккаунта; null — секции нет. */
    val devices: DevicesBlock? = null,
    /** Доверенные сети; null — секции нет. */
    val trusted: TrustedNetworksBlock? = null,
)
