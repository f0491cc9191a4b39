package xyz.obnorel.client.desktop.service

/**
 * The process role, chosen by argv:
 *
 * - [WORKER] - `--worker`.
 * - [WINDOW] - the default launch, without `--service`.
 * - [FOREGROUND] - `--service --foreground`.
 * - [DISPATCHER] - `--service`.
 */
enum class ServiceRole {
    WINDOW,
    WORKER,
    FOREGROUND,
    DISPATCHER,
    ;

    companion object {
        /**
         * Checks run in order: --worker beats every other flag, and --foreground counts only
         * alongside --service.
         */
        fun of(args: Array<String>): ServiceRole = when {
            args.contains("--worker") -> WORKER
            !args.contains("--service") -> WINDOW
            args.contains("--foreground") -> FOREGROUND
            else -> DISPATCHER
        }
    }
}
