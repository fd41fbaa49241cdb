/*
 * Keeps at most one current dictation in a state flow. Each dictate call cancels the previous one,
 * publishes the new one, then starts it or refuses it depending on whether the system recognizer
 * is available.
 */
package app.cybetra.core.notes

import app.cybetra.core.speech.SystemSpeech
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Fallback dictator backed only by the system recognizer: it starts a
// dictation when speech is available and refuses it otherwise.
internal class SpeechOnly(
    private val system: SystemSpeech,
    private val scope: CoroutineScope,
    private val now: () -> Long,
) : Dictator {

    private val _dictation = MutableStateFlow<Dictation?>(null)
    override val dictation: StateFlow<Dictation?> = _dictation.asStateFlow()

    override fun dictate(keepAudio: Boolean, inBubble: Boolean): Dictation {
        // Cancelling first stops the earlier dictation before the new one replaces it in the flow.
        _dictation.value?.cancel()
        val d = Dictation(null, null, scope, false, now, system)
        _dictation.value = d
        // The dictation is already published, so observers see it even when it is refused.
        if (system.available) d.start() else d.refuse("Speech isn't available on this device.")
        return d
    }

    override fun endDictation(d: Dictation) {
        // The identity check keeps a stale dictation's end from clearing a newer one.
        if (_dictation.value === d) _dictation.value = null
    }
}
