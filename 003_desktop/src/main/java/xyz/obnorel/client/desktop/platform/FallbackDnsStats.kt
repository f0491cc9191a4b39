package xyz.obnorel.client.desktop.platform

import java.util.concurrent.atomic.AtomicLong

/**
 * Shared state of the fallback resolver: how often it answered, whether the provider is installed,
 * and who is told about its answers.
 */
object FallbackDnsStats {
    /**
     * Counts lookups whose returned addresses came from the direct path.
     */
    val answered = AtomicLong()

    @Volatile
    var providerActive = false

    /**
     * Called with the host name after such an answer; its exceptions are swallowed.
     */
    @Volatile
    var listener: ((host: String) -> Unit)? = null
}
