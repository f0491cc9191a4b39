package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Граница минимально-допустимой версии и ссылка на обновление. */
@Serializable
data class MinVersionDto(
    val required: String,
    @SerialName("update_url") val updateUrl: String = "",
)
