/*
 * Serializable payload with one required app string; decoding fails without it.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class TriggerDto(
    val app: String,
)
