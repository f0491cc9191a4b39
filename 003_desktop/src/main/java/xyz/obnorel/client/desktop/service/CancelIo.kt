package xyz.obnorel.client.desktop.service

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary

/**
 * JNA binding for `CancelSynchronousIo` in kernel32. Loaded lazily on first use.
 */
interface CancelIo : StdCallLibrary {
    /**
     * Returns false on failure, e.g. when no synchronous I/O is pending on that thread.
     */
    fun CancelSynchronousIo(thread: WinNT.HANDLE): Boolean

    companion object {
        val INSTANCE: CancelIo by lazy {
            Native.load("kernel32", CancelIo::class.java)
        }
    }
}
