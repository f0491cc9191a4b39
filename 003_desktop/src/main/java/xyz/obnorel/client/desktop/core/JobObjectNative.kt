package xyz.obnorel.client.desktop.core

/**
 * Minimal Win32 Job-Object surface. Abstracted behind an interface so the
 * kill-on-job-close logic can be exercised with a fake recording what the
 * code does.
 *
 * Handles are opaque [Long]s (a Win32 `HANDLE` is pointer-sized; `0` is the
 * null/invalid value).
 */
internal interface JobObjectNative {
    /** `CreateJobObjectW(NULL, NULL)`; `0` on failure. */
    fun createJobObject(): Long

    /** `SetInformationJobObject(job, Extended, {LimitFlags})`. Returns success. */
    fun setExtendedLimit(job: Long, limitFlags: Int): Boolean

    /** `OpenProcess(access, false, pid)`; `0` on failure. */
    fun openProcess(access: Int, pid: Long): Long

    /** `AssignProcessToJobObject(job, process)`. Returns success. */
    fun assignProcessToJobObject(job: Long, process: Long): Boolean

    /** `CloseHandle(handle)`. */
    fun closeHandle(handle: Long)

    /** `GetLastError()` of the most recent Win32 call on this thread. */
    fun lastError(): Int

    /**
     * These are Win32 values passed straight to the native calls. ASSIGN_ACCESS combines two
     * rights: 0x0100 or 0x0001 = 0x0101. KILL_ON_JOB_CLOSE goes in the limitFlags of
     * setExtendedLimit, together with the extended-limit class 9.
     */
    companion object {
        /** `JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE` — processes in the job are killed when its last handle closes. */
        const val JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x2000

        /** `JobObjectExtendedLimitInformation`. */
        const val JOB_OBJECT_EXTENDED_LIMIT_INFORMATION = 9

        /** `PROCESS_SET_QUOTA | PROCESS_TERMINATE` — the access mask `AssignProcessToJobObject` needs. */
        const val ASSIGN_ACCESS = 0x0100 or 0x0001
    }
}
