/*
 * A reaction is an ordered list of segments played end to end on a timeline that starts at 0, each
 * mapping its span of that timeline onto the source range from its start. Every edit returns a new
 * Reaction and leaves this one unchanged. Most edits pass their result through merge, which drops
 * empty segments and rejoins neighbours. The clips list is rebuilt on every read, so clip
 * boundaries always follow the current segments.
 */
package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(val segments: List<Segment>) {

    val length: Long get() = segments.sumOf { it.length }

    fun isEmpty() = length <= 0

    /**
     * Walks a running offset o over the segment lengths; with lengths 5 and 3, t=6 lands in the
     * second segment at its start + 1. Returns null when t is at or past the total length.
     */
    fun at(t: Long): Pair<Segment, Long>? {
        var o = 0L
        for (s in segments) {
            val l = s.length
            if (t < o + l) return s to s.start + (t - o)
            o += l
        }
        return null
    }

    /**
     * Past the end, the last segment's focus is used; with no segments, the focus is Screen.
     */
    fun focusAt(t: Long): Focus =
        (at(t)?.first?.focus ?: segments.lastOrNull()?.focus) ?: Focus.Screen

    // === Редактирование ===

    val clips: List<Clip>
        get() {
            var t = 0L
            // t is advanced inside also, after the clip is built, so each clip's from is the sum
            // of the lengths before it.
            return segments.mapIndexed { i, s -> Clip(i, t, t + s.length, s.focus).also { t += s.length } }
        }

    fun clipAt(t: Long): Clip? =
        clips.firstOrNull { t >= it.from && t < it.to } ?: clips.lastOrNull()?.takeIf { t >= it.to }

    fun split(t: Long): Reaction {
        // The strict comparisons leave the reaction unchanged when t falls on a clip boundary or
        // outside the timeline.
        val clip = clips.firstOrNull { t > it.from && t < it.to } ?: return this
        val s = segments[clip.index]
        val cutAbs = s.start + (t - clip.from)
        val left = s.copy(end = cutAbs)
        // The right half is marked as cut so that merge keeps it separate from the left half.
        val right = Segment(cutAbs, s.end, s.focus, true)
        val out = segments.toMutableList()
        out[clip.index] = left
        out.add(clip.index + 1, right)
        return Reaction(out)
    }

    fun delete(index: Int): Reaction {
        // The last remaining segment cannot be deleted.
        if (index !in segments.indices || segments.size == 1) return this
        val out = segments.toMutableList().apply { removeAt(index) }
        // удаляемый клип вырезан — метка границы остаётся и на следующем
        if (index < out.size) out[index] = out[index].copy(cut = true)
        return Reaction(merge(out))
    }

    fun withFocus(index: Int, focus: Focus): Reaction {
        if (index !in segments.indices) return this
        val out = segments.toMutableList()
        out[index] = out[index].copy(focus = focus)
        return Reaction(out)
    }

    /**
     * Keeps only the timeline window [from, to). For one segment of length 10 with from=4 and
     * to=7, the result covers source start+4 to start+7 and drops its cut mark, because the piece
     * no longer begins where the segment began.
     */
    fun trim(from: Long, to: Long): Reaction {
        val out = mutableListOf<Segment>()
        var t = 0L
        for (s in segments) {
            val l = s.length
            val a = maxOf(from, t); val b = minOf(to, t + l)
            if (b > a) out += Segment(
                s.start + (a - t),
                s.start + (b - t),
                s.focus,
                s.cut && a == t,
            )
            t += l
        }
        return Reaction(merge(out))
    }

    /** Назначить фокус отрезку [from,to) на шкале реакции. Дробит сегменты по границам. */
    fun refocus(from: Long, to: Long, focus: Focus): Reaction {
        val out = mutableListOf<Segment>()
        var t = 0L
        for (s in segments) {
            val l = s.length
            val a = (maxOf(from, t) - t).coerceIn(0, l)
            val b = (minOf(to, t + l) - t).coerceIn(0, l)
            if (b <= a) out += s
            else {
                if (a > 0) out += Segment(s.start, s.start + a, s.focus, s.cut)
                // Example: for a segment of length 10 with from=2 and to=5, the pieces are [0,2)
                // with the old focus, [2,5) with the new focus, and [5,10) with the old focus
                // again.
                out += Segment(s.start + a, s.start + b, focus, s.cut && a == 0L)
                if (b < l) out += Segment(s.start + b, s.end, s.focus)
            }
            t += l
        }
        return Reaction(merge(out))
    }
}

/** Отбросить пустые сегменты и слить смежные с одним фокусом и без границы клипа между. */
internal fun merge(segments: List<Segment>): List<Segment> {
    val out = mutableListOf<Segment>()
    for (s in segments.filter { it.length > 0 }) {
        val last = out.lastOrNull()
        // Joins only when the source ranges touch, so a gap left by a trimmed or deleted piece
        // stays a separate segment.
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
    // A null or blank transcript yields only the heading and an empty line.
    if (!transcript.isNullOrBlank()) {
        appendLine("## Transcript")
        appendLine()
        appendLine(transcript.trim())
    }
}
