/*
 * Runs Whisper over a long recording in windows: nextSpeech finds where speech resumes, a
 * WINDOW_SECONDS window is read from there, transcribeWindow turns it into chunks, and stepWindow
 * picks the new segments and the point the next pass starts from. Each pass receives the previous
 * pass's language, which keeps the first window's language for the rest.
 */
package app.cybetra.core.speech

import app.cybetra.core.notes.PcmSource
import app.cybetra.core.notes.SAMPLE_RATE
import app.cybetra.core.notes.Segment
import app.cybetra.core.notes.WINDOW_SECONDS
import app.cybetra.core.notes.nextSpeech
import app.cybetra.core.notes.stepWindow
import kotlin.math.roundToInt

/**
 * Reads a whole recording window by window: each pass starts where speech next starts, and
 * [onProgress] gets the seconds read up to, the new segments and the language. The language
 * found in the first window is kept for the rest. Ends at the last speech or once [stopping].
 */
fun Whisper.transcribeRecording(
    pcm: PcmSource,
    stopping: () -> Boolean = { false },
    onProgress: (seconds: Double, fresh: List<Segment>, language: String) -> Unit,
) {
    var at = 0.0
    var language: String? = null
    while (!stopping()) {
        val from = nextSpeech(pcm, at) ?: break
        val audio = pcm.read((from * SAMPLE_RATE).roundToInt(), (WINDOW_SECONDS * SAMPLE_RATE).toInt())
        val (chunks, lang) = transcribeWindow(audio, language)
        language = lang
        val (fresh, next) = stepWindow(chunks, from, audio.size.toDouble() / SAMPLE_RATE)
        onProgress(next, fresh, lang)
        at = next
    }
}
