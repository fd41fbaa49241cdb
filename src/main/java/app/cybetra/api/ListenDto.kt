/*
 * Serializable payload with an optional device id and idea id, each null when absent.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
data class ListenDto(
    val deviceId: String? = null,
    val ideaId: String? = null,
)
