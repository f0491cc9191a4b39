/*
 * Serializable response holding the candidate and country lists under the JSON keys candidates and
 * countries.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.Serializable

@Serializable
data class NodesResponse(
    val candidates: List<NodeCandidateDto>,
    val countries: List<CountryDto>,
)
