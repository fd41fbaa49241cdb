package app.cybetra.core

// One idea on the public board.
data class PublicIdea(
    val id: String,
    val title: String,
    val body: String,
    val snippet: String,
    val authorName: String,
    val authorUsername: String?,
    val authorAvatar: String?,
    val photoUrl: String?,
    val voiceUrl: String?,
    val likes: Int,
    val liked: Boolean,
    val mine: Boolean,
    val comments: Int,
    val createdAt: Long,
    val path: String,
    val authorId: String? = null
)
