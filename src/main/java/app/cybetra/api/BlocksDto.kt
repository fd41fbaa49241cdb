/*
 * Serializable holder for a list of BlockedDto entries under "people", which defaults to empty
 * when that field is missing.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class BlocksDto(
    val people: List<BlockedDto> = emptyList(),
)
