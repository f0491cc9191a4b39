/*
 * Country and flag with a nullable mbps; whitelistEntry defaults to false.
 */
package xyz.obnorel.client.selection

data class CountryOption(val country: String, val flag: String, val mbps: Double?, val whitelistEntry: Boolean = false)
