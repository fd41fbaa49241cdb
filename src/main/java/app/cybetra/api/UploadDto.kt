/*
 * Serializable payload with one required url string; decoding fails without it.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UploadDto(
    val url: String,
)
