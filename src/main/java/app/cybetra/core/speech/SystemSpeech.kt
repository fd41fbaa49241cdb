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
