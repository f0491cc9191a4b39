package xyz.obnorel.client.desktop.ui

import xyz.obnorel.client.design.QrMatrix
import xyz.obnorel.client.desktop.platform.encodeQr

/**
 * Holds encodeQr as a (String) -> QrMatrix? function value.
 */
internal val LoginQrEncoder: (String) -> QrMatrix? = ::encodeQr
