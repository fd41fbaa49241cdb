package app.cybetra.core.speech

/** On-device system dictation. */
interface SystemSpeech {
    /** Whether an on-device recognizer exists and may be asked. */
    val available: Boolean

    /** Start one listening session. */
    suspend fun listen(listener: Listener): Session?

    /** Callbacks for a running session. */
    interface Listener {
        /** The live partial text of the current utterance. */
        fun saying(text: String)

        /** A reached endpoint's committed text. */
        fun said(text: String)

        /** The microphone's level. */
        fun level(level: Float)

        /** Preparation progress. */
        fun preparing(done: Long, total: Long)

        /** An error, described by [message]. */
        fun failed(message: String)

        /** The session has ended. */
        fun finished()
    }

    /**
     * Handed back by listen, which may return null instead. stop keeps the text already committed
     * through said; cancel discards the session.
     */
    interface Session {
        /** Stop listening, keeping what was said. */
        fun stop()

        /** Stop listening and discard the session. */
        fun cancel()
    }
}

/** Finished text for a dictated phrase: trimmed, trailing commas, semicolons,
 *  colons and spaces dropped, first letter capitalized, and a period added
 *  unless it already ends in `.`, `!`, `?` or `…`. */
fun asSentence(phrase: String): String {
    val trimmed = phrase.trim()
    if (trimmed.isEmpty()) return trimmed
    // Stripping comes before the period, so "hello," becomes "Hello." rather than "Hello,.".
    val stripped = trimmed.trimEnd(',', ';', ':', ' ')
    val cased = stripped.replaceFirstChar { it.uppercaseChar() }
    // A phrase of only ",;:" strips to empty and is returned without a period.
    if (cased.isEmpty()) return cased
    return if (cased.last() in ".!?…") cased else "$cased."
}
