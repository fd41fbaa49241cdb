package app.cybetra.core.notes

import app.cybetra.core.speech.Whisper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Drains captured audio into [LiveSegmenter], takes the next piece worth reading, and
 * reads it.
 *
 * It does **not** own the recording's lifetime. `run` lives until `stopping` comes true and
 * there is nothing left to read. Tearing the audio source down is the caller's business.
 */
class LiveReader(private val onAudio: (FloatArray) -> Unit = {}) {
    private val segmenter = LiveSegmenter()
    private val heard = Channel<FloatArray>(Channel.UNLIMITED)

    /**
     * Audio from the mic, queued for [run] as it is — [block] itself is kept, not a copy.
     */
    fun hear(block: FloatArray) {
        // The channel is unlimited, so trySend never drops a block for lack of room.
        heard.trySend(block)
    }

    /** Pokes [run] out of its wait at the end of a recording, so it can notice it is stopping now. */
    fun wake() {
        // An empty block only wakes the receive in run; take drops it, so the segmenter never sees
        // it.
        heard.trySend(FloatArray(0))
    }

    /**
     * Reads until [stopping] comes true and there is nothing left to read.
     *
     * @param onLine a finished note, in order
     * @param onDraft the line being read now, so the screen has something to show
     * @param onLanguage the language in play, once the opening detection locks it
     */
    suspend fun run(
        whisper: Whisper,
        stopping: () -> Boolean,
        onLine: (Segment) -> Unit,
        onDraft: (String) -> Unit,
        onLanguage: (String) -> Unit = {},
    ) {
        // The language is locked once a long enough reading has detected it.
        var language: String? = null

        // The draft line currently on screen.
        var draft = ""

        // The shown draft is kept so mergeDraft can fold each partial into what is already on
        // screen.
        fun show(text: String) {
            draft = text
            onDraft(text)
        }

        while (currentCoroutineContext().isActive) {
            drain()

            // A line finished by the pause: out, and nothing is being read.
            segmenter.settle(stopping())?.let {
                onLine(it)
                show("")
            }

            when (val job = segmenter.next(stopping())) {
                null -> {
                    when {
                        stopping() -> return // nothing is on its way, so nothing useful will come
                        else -> take(heard.receive()) // keep listening
                    }
                }
                else -> {
                    // Samples run at 16 kHz, so 32000 samples are 2.0 s, just long enough to lock
                    // the language.
                    val seconds = job.audio.size.toDouble() / SAMPLE_RATE
                    val (text, chosen) = whisper.readPhrase(
                        audio = job.audio,
                        language = language,
                        maxNew = maxTokensFor(seconds),
                        // No draft for a final pass.
                        onText = { partial ->
                            if (!job.final) show(mergeDraft(draft, partial))
                        },
                    )
                    // Lock only on a reading of at least two seconds.
                    if (language == null && seconds >= 2.0) {
                        language = chosen
                    }
                    // Until the language is locked, the language this reading chose is reported.
                    onLanguage(language ?: chosen)

                    // Audio that arrived during the reading goes into the segmenter first, so read
                    // and settle judge the pause on current audio.
                    drain() // the reading can take a while

                    val (line, after) = segmenter.read(job, text, stopping())
                    line?.let(onLine)
                    show(after)
                }
            }
        }
    }

    /** Everything the mic already has, handed over without waiting. */
    private fun drain() {
        // tryReceive never suspends, and the loop returns at the first empty poll.
        while (true) take(heard.tryReceive().getOrNull() ?: return)
    }

    /** Hands [block] to the segmenter and to [onAudio]; empty blocks carry nothing. */
    private fun take(block: FloatArray) {
        if (block.isEmpty()) return
        segmenter.push(block)
        onAudio(block)
    }
}
