package xyz.obnorel.client.desktop.core

import java.io.Closeable

/**
 * Job object tying the owned cores to this process. The job is created with
 * KILL_ON_JOB_CLOSE, so the system terminates the enrolled cores once the
 * handle is closed, including when this process dies.
 *
 * A failed enrolment is only logged and reported as `false`.
 */
internal class CoreJob(
    private val native: JobObjectNative,
    private val log: (String) -> Unit,
) : Closeable {

    private var job = 0L
    private var creationFailed = false

    /** Enrolls the process in the job, creating it lazily. */
    @Synchronized
    fun enroll(pid: Long): Boolean {
        // After one failed creation every enrolment returns false without retrying.
        val handle = ensureJob() ?: return false
        // PROCESS_TERMINATE | PROCESS_SET_QUOTA
        val process = native.openProcess(JobObjectNative.ASSIGN_ACCESS, pid)
        if (process == 0L) {
            log("ядро PID=$pid не зачислено в задание: OpenProcess, ошибка ${native.lastError()}")
            return false
        }
        try {
            if (native.assignProcessToJobObject(handle, process)) return true
            log("ядро PID=$pid не зачислено в задание: AssignProcessToJobObject, ошибка ${native.lastError()} — сирота переживёт окно")
            return false
        } finally {
            // Only the assignment needs this handle; closing it leaves the process in the job.
            native.closeHandle(process)
        }
    }

    // Creates the job on first use; a failed creation is remembered and not retried.
    private fun ensureJob(): Long? {
        if (job != 0L) return job
        if (creationFailed) return null

        val created = native.createJobObject()
        if (created == 0L) {
            creationFailed = true
            log("задание для ядер не создано: CreateJobObject, ошибка ${native.lastError()} — сироты переживут окно")
            return null
        }
        // JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE
        if (!native.setExtendedLimit(created, JobObjectNative.JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE)) {
            // The error is read before CloseHandle, which may overwrite it.
            val error = native.lastError()
            native.closeHandle(created)
            creationFailed = true
            log("задание для ядер не создано: SetInformationJobObject, ошибка $error — сироты переживут окно")
            return null
        }
        // Stored only once the kill-on-close limit is set, so a stored job always kills its cores
        // on close.
        job = created
        return created
    }

    /**
     * Closes the job handle, which makes the system terminate the enrolled
     * cores (KILL_ON_JOB_CLOSE).
     */
    @Synchronized
    override fun close() {
        if (job == 0L) return
        native.closeHandle(job)
        // Reset so a later enrolment creates a fresh job rather than reusing the closed handle.
        job = 0L
    }
}
