/*
 * Pairs a list of reply notices with an optional cursor string.
 */
package app.cybetra.core

data class Replies(
    val notices: List<ReplyNotice>,
    val cursor: String?,
)
