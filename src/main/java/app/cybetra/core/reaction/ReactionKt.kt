@file:JvmName("ReactionKt")

package app.cybetra.core.reaction

/** Отбросить пустые сегменты и слить смежные с одним фокусом и без границы клипа между. */
internal fun merge(segments: List<Segment>): List<Segment> {
    val out = mutableListOf<Segment>()
    // Zero-length segments are dropped first, so they never block or take part in a merge.
    for (s in segments.filter { it.length > 0 }) {
        val last = out.lastOrNull()
        // Joins only when the pieces are contiguous in source time, have the same focus and the
        // later one is not cut. For example, [0,5) and [5,9) become [0,9).
        if (last != null && !s.cut && last.end == s.start && last.focus == s.focus)
            out[out.lastIndex] = last.copy(end = s.end)
        else out += s
    }
    return out
}

/** Выгрузка реакции: заголовок с датой и расшифровка, если она есть. */
fun reactionMarkdown(date: String, transcript: String?): String = buildString {
    appendLine("# Reaction · $date")
    appendLine()
    // A null or blank transcript leaves only the header.
    if (!transcript.isNullOrBlank()) {
        appendLine("## Transcript")
        appendLine()
        appendLine(transcript.trim())
    }
}
