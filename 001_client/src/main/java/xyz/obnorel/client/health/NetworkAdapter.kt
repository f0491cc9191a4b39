package xyz.obnorel.client.health

/** A minimal view of a network adapter. */
data class NetworkAdapter(val name: String, val displayName: String, val addresses: List<String>)
