package xyz.obnorel.client.desktop.platform

import com.sun.jna.Library

private interface OemCodePageApi : Library {
    /**
     * JNA binds by method name, so this must match the native export exactly.
     */
    fun GetOEMCP(): Int
}
