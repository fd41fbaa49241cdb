/*
 * Serializable media entry whose kind and url strings are both required when decoding.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MediaDto(
    val kind: String,
    val url: String,
)
