/*
 * Maps the job-object calls onto kernel32 through JNA. Native handles travel as Long values and
 * are wrapped back into Pointer on each call. The library is loaded only on first use.
 */
package xyz.obnorel.client.desktop.core

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary

/** [JobObjectNative] over kernel32 through JNA (Windows only). */
internal object Kernel32JobObjects : JobObjectNative {
    /**
     * JNA binds each method to the kernel32 export with the same name, so these names must match
     * the exports exactly.
     */
    private interface Api : StdCallLibrary {
        fun CreateJobObjectW(attributes: Pointer?, name: WString?): Pointer?
        fun SetInformationJobObject(job: Pointer, infoClass: Int, info: Pointer, length: Int): Boolean
        fun OpenProcess(access: Int, inherit: Boolean, pid: Int): Pointer?
        fun AssignProcessToJobObject(job: Pointer, process: Pointer): Boolean
        fun CloseHandle(handle: Pointer): Boolean
    }

    /**
     * Loading is lazy, so kernel32 is not looked up until a method here is first called.
     */
    private val api: Api by lazy { Native.load("kernel32", Api::class.java) }

    override fun createJobObject(): Long = Pointer.nativeValue(api.CreateJobObjectW(null, null))

    override fun setExtendedLimit(job: Long, limitFlags: Int): Boolean {
        // JOBOBJECT_EXTENDED_LIMIT_INFORMATION: 144 bytes on 64-bit, 112 on 32-bit; LimitFlags sits
        // at offset 16 of the basic limits either way, everything else stays zero.
        val info = Memory(if (Native.POINTER_SIZE == 8) 144L else 112L)
        // Memory from JNA is not guaranteed to be zeroed, so the whole block is cleared before the
        // flags are set.
        info.clear()
        info.setInt(16, limitFlags)
        return api.SetInformationJobObject(
            Pointer(job), JobObjectNative.JOB_OBJECT_EXTENDED_LIMIT_INFORMATION, info, info.size().toInt(),
        )
    }

    /**
     * The handle is opened as not inheritable by child processes.
     */
    override fun openProcess(access: Int, pid: Long): Long =
        Pointer.nativeValue(api.OpenProcess(access, false, pid.toInt()))

    override fun assignProcessToJobObject(job: Long, process: Long): Boolean =
        api.AssignProcessToJobObject(Pointer(job), Pointer(process))

    /**
     * The Boolean result of CloseHandle is discarded.
     */
    override fun closeHandle(handle: Long) {
        api.CloseHandle(Pointer(handle))
    }

    // JNA keeps the last error of its own latest call on this thread.
    override fun lastError(): Int = Native.getLastError()
}
