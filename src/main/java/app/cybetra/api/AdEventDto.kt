/*
 * Serializable ad event record; none of its three string fields has a default, so decoding needs
 * each one.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable internal data class AdEventDto(
    val creativeId: String,
    val placement: String,
    val type: String,
)
