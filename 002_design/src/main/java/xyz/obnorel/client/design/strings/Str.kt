package xyz.obnorel.client.design.strings

/** Identifies every user-visible string in the app. */
enum class Str {
    // Brand
    APP_TITLE,

    // Screens
    STATE_SIGNED_OUT,
    /**
     * Entries hold no text themselves; LanguageChoice.text resolves each one per language through
     * AppStrings.get.
     */
    STATE_SIGNED_IN,
    STATE_IDLE,
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_RECONNECTING,
    STATE_CONNECTED_PARTIAL,
    ACTION_CONNECT,
    ACTION_DISCONNECT,
    ACTION_SETTINGS,
    ACTION_BACK,
    ACTION_QUIT,

    // Settings
    SETTINGS_AUTOCONNECT,
    /**
     * Each _HINT entry sits directly after the entry it explains.
     */
    SETTINGS_AUTOCONNECT_HINT,
    SETTINGS_AUTOSTART,
    SETTINGS_AUTOSTART_HINT,
    MODE_AUTO,
    MODE_AUTO_HINT,
    MODE_FAST,
    MODE_FAST_HINT,
    MODE_STEADY,
    MODE_STEADY_HINT,
    MODE_WHITELIST,
    MODE_WHITELIST_HINT,
    /** Shown under a greyed-out Whitelist radio when the user has no allowlist. */
    MODE_WHITELIST_UNAVAILABLE,
    UPDATE_START_FAILED,

    /** Status text: this release no longer talks to the account's current API. */
    UPDATE_REQUIRED,
    UPDATE_REQUIRED_HINT,

    FAILURE_TUNNEL_DEAD,

    /** Device list and revocation. */
    SETTINGS_DEVICES,
    DEVICES_SUMMARY,
    DEVICES_LOAD_FAILED,
    DEVICE_THIS_ONE,
    DEVICE_SEEN,
    DEVICE_NEVER_SEEN,
    ACTION_REVOKE_DEVICE,
    ACTION_REVOKE_THIS_DEVICE,
    /** Warning about another VPN running alongside this one. */
    FOREIGN_VPN_WARNING,

    /** Privacy notice. */
    PRIVACY_TITLE,
    PRIVACY_BODY,

    /** Which named networks may be trusted. */
    SETTINGS_TRUSTED_TITLE,
    SETTINGS_TRUSTED_HINT,
    TRUSTED_CURRENT,
    TRUSTED_NO_NETWORK,
    /** Shown when the current network's name cannot be read. */
    TRUSTED_NAME_HIDDEN,
    ACTION_OPEN_SYSTEM_SETTINGS,
    TRUSTED_TOGGLE,
    ACTION_FORGET_NETWORK,

    /** In-app diagnostics report. */
    SETTINGS_DIAGNOSTICS,
    SETTINGS_DIAGNOSTICS_HINT,
    ACTION_COPY_REPORT,
    ACTION_SAVE_REPORT,
    REPORT_COPIED,
    REPORT_SAVED,
    REPORT_FILE_NAME,
    REPORT_SHARE_SUBJECT,

    /** Section labels on the Settings screen. */
    SETTINGS_APP_SECTION,
    SETTINGS_ACCOUNT_SECTION,
    SETTINGS_CONNECTION_SECTION,

    SETTINGS_FULL_TUNNEL,
    SETTINGS_FULL_TUNNEL_HINT,
    SETTINGS_KILL_SWITCH,
    SETTINGS_KILL_SWITCH_HINT,

    /** First-close prompt and the everyday Hide action */
    CLOSE_TITLE,
    CLOSE_BODY,
    /** Shown in place of [CLOSE_BODY] when there is no live tunnel. */
    CLOSE_BODY_IDLE,
    CLOSE_REMEMBER,
    ACTION_HIDE,

    // Node / log
    /** Status-area label containing the live user/protocol/node summary. */
    NODE_LABEL,
    NODE_NONE,

    // Login
    LOGIN_TITLE,
    LOGIN_INTRO,
    ACTION_SIGN_IN,
    ACTION_SIGN_OUT,
    LOGIN_STARTING,
    LOGIN_VERIFY_PROMPT,
    LOGIN_VERIFY_HINT,
    ACTION_OPEN_BOT,
    LOGIN_WAITING,
    LOGIN_SECONDS_LEFT,
    LOGIN_REGISTERING,
    LOGIN_FAILED_TIMED_OUT,
    LOGIN_FAILED_DEVICE_LIMIT,
    LOGIN_FAILED_UNKNOWN_USER,
    LOGIN_FAILED_NETWORK,
    ACTION_RETRY,
    LOGIN_NO_BROWSER,
    LOGIN_DEVICE_LIMIT_TITLE,
    LOGIN_DEVICE_LIMIT_BODY,
    LOGIN_DEVICE_LIMIT_BODY_MANY,
    LOGIN_DEVICE_LIMIT_REINSTALL_HINT,
    LOGIN_DEVICE_LIMIT_RETRY_FAILED,

    /** Free-device limit reached at sign-in. */
    LOGIN_DEVICE_LIMIT_FREE_TITLE,
    LOGIN_DEVICE_LIMIT_FREE_BODY,
    LOGIN_DEVICE_LIMIT_FREE_BUSY,
    ACTION_SEND_CODE_AGAIN_IN,
    LOGIN_DEVICE_LIMIT_STILL_FULL,

    // Settings / language
    SETTINGS_TITLE,
    SETTINGS_LANGUAGE,
    LANGUAGE_SYSTEM,
    LANGUAGE_RUSSIAN,
    LANGUAGE_ENGLISH,
    /** Shown only after the backend has explicitly announced the successor. */
    SUCCESSOR_TITLE,
    SUCCESSOR_BODY,
    ACTION_OPEN_SUCCESSOR,

    // States & reasons
    PROXY_MODE_NOTE,
    CORE_MISSING,
    CONNECT_FAILED,

    // Tray
    TRAY_TOOLTIP,
    NOTIFY_CONNECTED_TITLE,
    NOTIFY_CONNECTED_BODY,
    NOTIFY_DROPPED_TITLE,
    NOTIFY_DROPPED_BODY,
    NOTIFY_LOST_TITLE,
    NOTIFY_LOST_BODY,

    // TUN mode
    TUN_MODE_NOTE,
    CONNECTED_FROM_CACHE,
    ALREADY_RUNNING,
    TUN_REFUSED_NOT_ELEVATED,
    TUN_REFUSED_SERVICE,
    TUN_REFUSED_WINTUN_MISSING,
    TUN_REFUSED_NO_DEFAULT_ROUTE,
    TUN_REFUSED_NODE_ADDRESS,
    TUN_REFUSED_NOT_WINDOWS,

    CONNECT_FAILED_REASON,

    // Failure reasons
    FAILURE_CONFIG_REJECTED,
    FAILURE_NEVER_LISTENED,
    FAILURE_BINARY_MISSING,
    FAILURE_TUN_UNAVAILABLE,
    FAILURE_ROUTES,
    FAILURE_UNKNOWN,

    // Named backend refusals
    FAILURE_SERVER_REFUSED,
    REFUSED_UNAUTHORIZED,
    REFUSED_SUBSCRIPTION,
    REFUSED_NOT_FOUND,
    REFUSED_DEVICE_LIMIT,
    LOG_LOCATION,
    PROXY_PORT_HINT,
    PROXY_PORT_CHANGED,

    // Country
    COUNTRY_TITLE,
    COUNTRY_AUTO,
    COUNTRY_SPEED,
    COUNTRY_UNMEASURED,
    COUNTRY_CHANGE_NOTE,
    COUNTRY_LOAD_FAILED,
    COUNTRY_SPEED_SOURCE,
    COUNTRY_WHITELIST_NOTE,

    // Login (e-mail path)
    LOGIN_OR_EMAIL,
    LOGIN_EMAIL_HINT,
    LOGIN_EMAIL_LABEL,
    LOGIN_CODE_LABEL,
    ACTION_SEND_CODE,
    ACTION_SEND_CODE_AGAIN,
    ACTION_SIGN_IN_EMAIL,
    LOGIN_CODE_SENT,
    LOGIN_FAILED_BAD_EMAIL,
    LOGIN_FAILED_BAD_CODE,
    LOGIN_FAILED_TOO_OFTEN,

    // Guest
    GUEST_HINT,
    ACTION_GUEST_ON,
    GUEST_STARTING,
    GUEST_ON,
    GUEST_UNAVAILABLE,
    GUEST_FAILED,
    KILL_SWITCH_WARNING,
    /** Secondary link inside the bot link-code view. */
    ACTION_EMAIL_MODE,
    ACTION_LINK_TELEGRAM,
    LINK_TELEGRAM_HINT,
    LINK_TELEGRAM_OK,
    LINK_TELEGRAM_MERGED,
    LINK_TELEGRAM_MERGED_NAMED,
    LINK_TELEGRAM_CONFLICT,

    // Traffic line & updater
    TRAFFIC_LINE,
    UPDATE_READY,
    ACTION_UPDATE,
    SETTINGS_VERSION,
    ACTION_CHECK_UPDATE,
    UPDATE_CHECKING,
    UPDATE_DOWNLOADING,
    UPDATE_NONE,
    UPDATE_FAILED,
    UPDATE_INSTALLING,

    /** The whole-card direction labels on Home. */
    HOME_TAP_TO_CONNECT,
    HOME_TAP_TO_DISCONNECT,

    COUNTRY_AUTO_NOTE,
    MODE_TITLE,

    /** Bottom-bar tab label. */
    TAB_HOME,

    // Connected-state live metrics
    METRIC_NOW,
    METRIC_SESSION,
    METRIC_UPTIME,
    METRIC_PROXY_UNAVAILABLE,

    // Connected-state links
    LINK_SUPPORT,
    LINK_CHANNEL,

    // Subscription line under the brand
    SUBSCRIPTION_UNTIL,

    TRIAL_TITLE,
    TRIAL_BODY,
    ACTION_START_TRIAL,
    TRIAL_FAILED,

    /** First-login subscription recovery. */
    SUBSCRIPTION_NEEDED_TITLE,
    SUBSCRIPTION_NEEDED_BODY,
    ACTION_SUBSCRIBE,
    HOME_NO_SUBSCRIPTION_HINT,

    /** Under a login QR. */
    LOGIN_QR_HINT,
    /** Shown on the bot-link screen when the Telegram account is already linked. */
    TELEGRAM_ALREADY_LINKED,

    /** Why full tunnel was not applied after connecting. */
    SETTINGS_FULL_TUNNEL_DEGRADED,

    /** Contents of the ⓘ popovers and their close action. */
    MODE_HELP_BODY,
    COUNTRY_HELP_BODY,
    ACTION_CLOSE,

    /** Sign-in confirmation tabs. */
    LOGIN_CONFIRM_TAB_PHONE,
    LOGIN_CONFIRM_TAB_PC,
    LOGIN_CONFIRM_TAB_THIS_PHONE,
    LOGIN_CONFIRM_TAB_OTHER_DEVICE,
    LOGIN_QR_HINT_OTHER_DEVICE,
    LOGIN_PC_ACCESS_TITLE,
    LOGIN_PC_ACCESS_BODY,
    LOGIN_PC_ACCESS_TRY_ANYWAY,

    /** Consequence shown beside the kill-switch toggle. */
    KILL_SWITCH_SYSTEM_ON,

    ACTION_DELETE_ACCOUNT,

    /** Shown beside the kill-switch toggle when the option is off. */
    KILL_SWITCH_SYSTEM_OFF,

    /** Confirmations for sign-out and device revocation. */
    SIGN_OUT_CONFIRM_TITLE,
    SIGN_OUT_CONFIRM_BODY,
    REVOKE_THIS_CONFIRM_TITLE,
    REVOKE_THIS_CONFIRM_BODY,
    ACTION_CANCEL,
    DEVICE_REVOKE_FAILED,
    REVOKE_OTHER_CONFIRM_TITLE,
    REVOKE_OTHER_CONFIRM_BODY,
    DEVICE_REVOKING,
}
