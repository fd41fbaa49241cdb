/*
 * Module-internal serializable batch of replies; absent replies decode as empty and an absent
 * cursor as null.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal class RepliesDto(
    val replies: List<ReplyDto> = emptyList(),
    val cursor: String? = null,
)
