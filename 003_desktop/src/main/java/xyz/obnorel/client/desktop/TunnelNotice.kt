package xyz.obnorel.client.desktop

import xyz.obnorel.client.ConfigOrigin
import xyz.obnorel.client.core.CoreFailure
import xyz.obnorel.client.desktop.core.TunRefusal
import xyz.obnorel.client.desktop.core.TunnelMode

/** What the UI folds into user-facing text on connect and exit. [failure] is the core's
 *  cause; [refusal] is the structured "why not TUN"; [refusalDetail] is the driver/API's
 *  own words; [proxyHostPort] is where the local SOCKS5 proxy listens, so the connected
 *  line can say where to point an app. [portsChanged] flags that a port moved off the
 *  remembered one, and [logLocation] is where a fatal-error log was written (empty
 *  otherwise). [configOrigin] is where the connected config came from. A bare CoreFailure
 *  can't carry any of these, so they travel to the UI as one object. */
internal data class TunnelNotice(
    val failure: CoreFailure?,
    val mode: TunnelMode,
    val refusal: TunRefusal?,
    val refusalDetail: String = "",
    val proxyHostPort: String? = null,
    val portsChanged: Boolean = false,
    val logLocation: String = "",
    val configOrigin: ConfigOrigin? = null,
)
