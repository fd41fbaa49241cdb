/*
 * One relay message; only id and kind are required, ideaId defaults empty and agent null.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
class RelayMessageDto(
    val id: String,
    val kind: String,
    val ideaId: String = "",
    val agent: String? = null,
)
