/*
 * Maps an idea payload, in which only the id is required, onto the core Idea model.
 * Deserialization fills IdeaDto, and toIdea then fills in defaults for body, title, timestamps,
 * status, tags and visibility.
 */
package app.cybetra.api

import app.cybetra.core.Idea
import app.cybetra.core.Media
import app.cybetra.core.MediaKind
import app.cybetra.core.parseIsoMillis
import kotlinx.serialization.Serializable

/**
 * Every field except id has a null default, so payloads that leave those fields out still decode.
 */
@Serializable
internal data class IdeaDto(
    val id: String,
    val title: String? = null,
    val body: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val media: List<MediaDto>? = null,
    val status: String? = null,
    val tags: List<String>? = null,
    val visibility: String? = null,
    val thread: ThreadBriefDto? = null,
) {
    /**
     * updatedAt falls back to createdAt, then 0. Any status outside the three listed values
     * becomes open, and only the first 8 tags are kept. Any visibility other than exactly public,
     * including null or PUBLIC, becomes private.
     */
    fun toIdea(): Idea = Idea(
        id = id,
        body = body.orEmpty(),
        title = title.orEmpty(),
        createdAt = parseIsoMillis(createdAt) ?: 0L,
        updatedAt = parseIsoMillis(updatedAt) ?: parseIsoMillis(createdAt) ?: 0L,
        // Unknown media kinds are dropped
        media = (media ?: emptyList()).mapNotNull { m ->
            when (m.kind) {
                "audio" -> Media(MediaKind.Audio, m.url)
                "image" -> Media(MediaKind.Image, m.url)
                "video" -> Media(MediaKind.Video, m.url)
                else -> null
            }
        },
        status = status?.takeIf { it in setOf("open", "in_progress", "done") } ?: "open",
        tags = (tags ?: emptyList()).take(8),
        visibility = if (visibility == "public") "public" else "private",
        threadLabel = thread?.label,
        threadUnread = thread?.unread ?: false,
        threadLastAt = parseIsoMillis(thread?.lastAt),
        threadWaitingFor = thread?.waitingFor,
        threadCount = thread?.count ?: 0,
    )
}
