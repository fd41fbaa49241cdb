package app.cybetra.core

/** One item of the feed, labelled by `tag`. */
data class ReplyNotice(
    val ideaId: String,
    val title: String,
    val body: String,
    val tag: String,
)
