/*
 * Serializable container of relay messages; an absent messages field decodes as an empty list.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
class RelayDto(
    val messages: List<RelayMessageDto> = emptyList(),
)
