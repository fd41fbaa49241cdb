/*
 * Describes a serialized card in which every field except id has a default, and converts it to the
 * core PublicIdea by flattening the nested author fields.
 */
package app.cybetra.api

import app.cybetra.core.PublicIdea
import app.cybetra.core.parseIsoMillis
import kotlinx.serialization.Serializable

@Serializable
internal class CardDto(
    val id: String,
    val title: String = "",
    val body: String = "",
    val snippet: String = "",
    val author: AuthorDto = AuthorDto(),
    val photoUrl: String? = null,
    val voiceNoteUrl: String? = null,
    val likes: Int = 0,
    val liked: Boolean = false,
    val mine: Boolean = false,
    val comments: Int = 0,
    val createdAt: String = "",  // ISO-8601
    val path: String = "",
) {
    /**
     * Arguments are positional, so their order must track PublicIdea's constructor; createdAt
     * becomes 0L whenever parseIsoMillis returns null.
     */
    fun toPublic(): PublicIdea = PublicIdea(
        id,
        title,
        body,
        snippet,
        author.name,
        author.username,
        author.avatar,
        photoUrl,
        voiceNoteUrl,
        likes,
        liked,
        mine,
        comments,
        parseIsoMillis(createdAt) ?: 0L,
        path,
        author.id,
    )
}
