package app.cybetra.core.reaction

/**
 * Focus state machine: focus is either on the screen or on the face (camera),
 * switching toggles it, and the whole thing can pause/resume. Closed stretches
 * are kept as segments.
 */
class ReactionTimeline(initial: Focus = Focus.Screen) {
    private val closed = mutableListOf<Segment>()
    /**
     * The timeline starts open at time 0. A null value is the paused state, so paused is derived
     * from it rather than stored separately.
     */
    private var openStart: Long? = 0L
    var focus: Focus = initial
        private set

    val paused: Boolean get() = openStart == null

    /** Toggle to the other state once. */
    fun switchFocus(at: Long) = setFocus(focus.other, at)

    /**
     * Force the focus to the given state. No-op if already in that state.
     */
    fun setFocus(next: Focus, at: Long) {
        if (next == focus) return
        close(at)
        focus = next
        // While paused, close does nothing and openStart stays null, so the focus changes without
        // opening a segment. A later resume opens one in the new focus.
        if (!paused) openStart = at
    }

    fun pause(at: Long) {
        close(at)
        openStart = null
    }

    /**
     * Resuming while already running does nothing, so the open segment's start is not moved.
     */
    fun resume(at: Long) { if (paused) openStart = at }

    /** Return the merged reaction timeline, with any open segment ended at [at]; the timeline itself is left unchanged. */
    fun finish(at: Long): Reaction {
        val all = closed.toMutableList()
        // Stretches without positive length are dropped, so finish never yields empty or reversed
        // segments.
        openStart?.let { start -> if (at > start) all += Segment(start, at, focus) }
        return Reaction(merge(all))
    }

    /** Tape recorded so far, including the open segment up to [at]. */
    fun recorded(at: Long): Long = closed.sumOf { it.length } + (openStart?.let { (at - it).coerceAtLeast(0) } ?: 0L)

    private fun close(at: Long) {
        openStart?.let { start ->
            if (at > start) closed += Segment(start, at, focus)
            // The open stretch carries on from at. Pause clears it right afterwards, while a focus
            // switch keeps it.
            openStart = at
        }
    }
}
