package app.cybetra.core.notes

/**
 * Starting, Listening and Finishing count as active. Done and Error do not.
 */
enum class DictationPhase {
    /** Getting ready. Nothing is recording yet. */
    Starting,

    /** Recording. */
    Listening,

    /** Recording has stopped and the last of the speech is being processed. */
    Finishing,
    Done,
    Error,
}
