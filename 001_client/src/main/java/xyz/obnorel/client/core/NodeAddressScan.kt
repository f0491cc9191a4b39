package xyz.obnorel.client.core

/** Result of scanning assembled Xray outbounds for their dial addresses. */
data class NodeAddressScan(
    /** Distinct address strings, in first-seen order. */
    val addresses: List<String>,
    /** Tags of outbounds with no extractable dial address, or with an address that is not an IPv4 literal. */
    val unresolvable: List<String>,
)
