/*
 * One page of the public feed: its cards and whether more follow, each defaulting when the server
 * omits it.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal class FeedDto(
    val ideas: List<CardDto> = emptyList(),
    val hasMore: Boolean = false,
)
