package app.cybetra.core.notes

import kotlinx.coroutines.flow.StateFlow

/** Hears the room and writes it down. */
interface Dictator {
    /**
     * A StateFlow, so collectors get the latest value at once. It may hold null.
     */
    val dictation: StateFlow<Dictation?>

    /** Start a capture. */
    fun dictate(keepAudio: Boolean = false, inBubble: Boolean = false): Dictation

    /** Stop listening to [d]. */
    fun endDictation(d: Dictation)
}
