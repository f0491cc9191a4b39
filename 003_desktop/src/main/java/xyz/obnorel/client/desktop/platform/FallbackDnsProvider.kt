package xyz.obnorel.client.desktop.platform

import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolverProvider

/**
 * An [InetAddressResolverProvider] that wraps the JDK's builtin resolver in a [FallbackResolver],
 * backed by a [DirectDnsResolver] for the names the system resolver is slow on or fails to find.
 */
class FallbackDnsProvider : InetAddressResolverProvider() {
    override fun get(configuration: Configuration): InetAddressResolver {
        // Set only once the JDK asks this provider for a resolver, so true means the fallback is
        // actually in use.
        FallbackDnsStats.providerActive = true
        // Wraps the JDK's default resolver; the direct path is only the fallback side of the race.
        return FallbackResolver(configuration.builtinResolver(), direct = DirectDnsResolver()::resolve)
    }

    override fun name(): String = "opendoor-fallback-dns"
}
