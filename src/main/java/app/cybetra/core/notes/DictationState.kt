package app.cybetra.core.notes

import app.cybetra.core.Attachment

/** What a capture surface draws. */
data class DictationState(
    val phase: DictationPhase = DictationPhase.Starting,
    /** Text from speech the model is sure about. */
    val text: String = "",
    /** The current guess at the tail end of what is being said. */
    val draft: String = "",
    /** How loud the microphone is this instant. */
    val level: Float = 0f,

    /** Present only while the model is being downloaded, as bytes so far of bytes total. */
    val download: Pair<Long, Long>? = null,

    /** The recording being made, if any. */
    val recording: Attachment? = null,

    val error: String? = null,
) {
    /**
     * True from Starting through Finishing. False once the phase is Done or Error.
     */
    val active: Boolean
        get() = phase == DictationPhase.Starting ||
            phase == DictationPhase.Listening ||
            phase == DictationPhase.Finishing

    /** Everything heard, committed and draft together. */
    val words: String get() = joinWords(text, draft)
}
