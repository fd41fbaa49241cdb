package app.cybetra.core

import kotlinx.serialization.Serializable

/**
 * One idea with its body, media, tags and conversation-thread state.
 */
@Serializable
data class Idea(
    val id: String,
    val body: String,
    val title: String = "",
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val media: List<Media> = emptyList(),
    val status: String = "open",
    val tags: List<String> = emptyList(),
    val visibility: String = "private",

    // — conversation thread —
    /** headline for the thread, when there is one. */
    val threadLabel: String? = null,
    /** the thread has replies that haven't been seen yet. */
    val threadUnread: Boolean = false,
    /** when the latest message landed. */
    val threadLastAt: Long? = null,
    /** who owes the next move, or null. */
    val threadWaitingFor: String? = null,
    /** how many replies are in the thread. */
    val threadCount: Int = 0,
) {
    val isPublic get() = visibility == "public"

    val images get() = media.filter { it.kind == MediaKind.Image }
    /**
     * Only the first audio item counts as the voice note.
     */
    val voice get() = media.firstOrNull { it.kind == MediaKind.Audio }
    val videos get() = media.filter { it.kind == MediaKind.Video }

    /** An idea whose id carries [LOCAL_PREFIX]. */
    val isLocal get() = id.startsWith(LOCAL_PREFIX)

    /**
     * The idea on one line — the title as typed, or (if there is none) the first line of
     * the body. Falls back to "Voice note" or "Photo" for an idea with no text, and is empty
     * when there is neither text nor such media.
     */
    val headline: String
        get() {
            // The title is blank-checked after markup is stripped, so a title made only of markup
            // falls back to the body.
            val plain = Markdown.plainInline(title).ifBlank { Markdown.plainLines(body).firstOrNull().orEmpty() }.trim()
            if (plain.isNotEmpty()) return plain
            return when {
                // Voice is checked before images, so an idea with both reads "Voice note"; video
                // alone yields an empty headline.
                voice != null -> "Voice note"
                images.isNotEmpty() -> "Photo"
                else -> ""
            }
        }

    /** The rest of it — all body lines when there is a title, else the lines after the first, joined and with whitespace collapsed. */
    val snippet: String
        get() {
            val lines = Markdown.plainLines(body)
            // Without a title the first body line already serves as the headline, so it is dropped
            // here to avoid showing it twice.
            val rest = if (title.isNotBlank()) lines else lines.drop(1)
            // Example: lines "a  b" and "c" give "a b · c".
            return rest.joinToString(" · ").replace(Regex("\\s+"), " ").trim()
        }

    companion object {
        const val LOCAL_PREFIX = "local-"
    }
}
