/*
 * Holds serializable news state; each field defaults to null when its key is absent.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsDto(
    @SerialName("latest_post_id") val latestPostId: Long? = null,
    val joined: Boolean? = null,
)
