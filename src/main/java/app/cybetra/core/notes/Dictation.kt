package app.cybetra.core.notes

import app.cybetra.core.speech.SpeechModel
import app.cybetra.core.speech.SystemSpeech
import app.cybetra.core.speech.asSentence
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The dictation controller. Turns microphone audio, or the operating system's
 * recognizer, into live text. Capture refusals and load failures become
 * visible error state rather than unhandled coroutine exceptions.
 */
class Dictation(
    private val device: NotesDevice?,
    private val model: SpeechModel?,
    private val scope: CoroutineScope,
    private val keepAudio: Boolean,
    private val now: () -> Long,
    /** The operating system's own recognizer, used instead of the model when available. */
    private val system: SystemSpeech? = null,
) {
    private val _state = MutableStateFlow(DictationState())
    val state: StateFlow<DictationState> = _state.asStateFlow()

    /** Raw microphone audio, kept only when [keepAudio] is set. */
    private val recording = if (keepAudio) AdpcmWav() else null
    private val reader = LiveReader { recording?.write(it) }
    /**
     * One thread, so the reader never runs concurrently with itself.
     */
    private val worker = Dispatchers.Default.limitedParallelism(1)
    private var capture: Capture? = null
    @Volatile private var stopping = false
    private var finishing = false
    private var lastLevelAt = 0L
    private var job: Job? = null
    private var session: SystemSpeech.Session? = null
    private val usesSystem = system?.available == true

    /** Runs the system recognizer or the model, turning failures into error state. */
    internal fun start() {
        job = scope.launch {
            try {
                if (usesSystem) runSystem(system!!) else run()
            } catch (expected: CancellationException) {
                // Cancellation must pass through, or the Throwable catch below would turn cancel()
                // into an error state.
                throw expected
            } catch (refused: CaptureError) {
                // A Cancelled refusal still ends in Error, but with an empty message.
                fail(if (refused.reason == CaptureError.Reason.Cancelled) "" else refused.message ?: refused.reason.help)
            } catch (failure: Throwable) {
                fail("Couldn't get the speech model. Check your connection and try again.")
            }
        }
    }

    fun stop() {
        if (finishing || stopping) return
        finishing = true
        _state.update { if (it.active) it.copy(phase = DictationPhase.Finishing, level = 0f) else it }
        // The system path ends when its session reports finished; if the session doesn't exist
        // yet, runSystem stops it once listen returns.
        if (usesSystem) { session?.stop(); return }
        scope.launch {
            // Capture keeps feeding the reader for 700 ms after stop is pressed; only then does
            // stopping cut off hearing.
            delay(700)
            stopping = true
            capture?.stop()
            capture = null
            // Wakes the reader so it sees stopping instead of waiting for audio that will no
            // longer arrive.
            reader.wake()
        }
    }

    /** Stop without using partial text or attaching a recording. */
    fun cancel() {
        stopping = true
        session?.cancel(); session = null
        capture?.stop()
        capture = null
        job?.cancel()
        _state.update { it.copy(phase = DictationPhase.Done, text = "", draft = "", level = 0f) }
    }

    /**
     * The operating system's own recognizer. Partial results go to the draft and
     * final ones to the text, as on the model path, so the screen renders either
     * the same way.
     */
    private suspend fun runSystem(speech: SystemSpeech) {
        val finished = CompletableDeferred<Unit>()
        val listening = speech.listen(object : SystemSpeech.Listener {
            override fun saying(text: String) {
                // Results arriving after cancel() are dropped.
                if (!stopping) _state.update { it.copy(draft = text.trim()) }
            }

            override fun said(text: String) {
                if (!stopping) _state.update {
                    it.copy(text = joinWords(it.text, asSentence(text)), draft = "", download = null)
                }
            }

            override fun level(level: Float) {
                // Once finishing, the meter stays at the zero that stop() set.
                if (!finishing) _state.update { it.copy(level = level) }
            }

            override fun preparing(done: Long, total: Long) {
                // Reported the same way as the model download.
                _state.update { it.copy(download = if (done < total) done to total else null) }
            }

            override fun failed(message: String) {
                fail(message)
                finished.complete(Unit)
            }

            override fun finished() {
                finished.complete(Unit)
            }
        })
        session = listening
        // A stop pressed before the session existed couldn't reach it; stop it
        // now so the await below isn't stranded.
        if (finishing || stopping) listening?.stop() else _state.update {
            if (it.phase == DictationPhase.Starting) it.copy(phase = DictationPhase.Listening) else it
        }
        finished.await()
        session = null
        _state.update {
            // Keeps a failure visible instead of overwriting it with Done.
            if (it.phase == DictationPhase.Error) it
            else it.copy(phase = DictationPhase.Done, draft = "", level = 0f)
        }
    }

    private suspend fun run() {
        // Start loading the model while the microphone starts; the end of this dictation, by
        // cancel() or a refused microphone, cancels it.
        val loading = scope.asyncBesideCaller {
            model!!.load { done, total ->
                // The download blocks, so a cancelled load stops at its next progress report.
                ensureActive()
                _state.update { it.copy(download = if (done < total) done to total else null) }
            }.also { _state.update { current -> current.copy(download = null) } }
        }
        capture = device!!.startDictation(::hear) { stop() }
        // Covers a delayed stop that ran before capture was assigned.
        if (stopping) capture?.stop()
        _state.update { it.copy(phase = if (stopping || finishing) DictationPhase.Finishing else DictationPhase.Listening) }
        val whisper = loading.await()
        withContext(worker) {
            reader.run(
                whisper,
                { stopping },
                { line -> _state.update { it.copy(text = joinWords(it.text, line.text)) } },
                { draft -> _state.update { it.copy(draft = draft) } },
            )
        }
        val audio = recording
            ?.takeIf { it.samples > 16_000 && _state.value.text.isNotBlank() }
            ?.let { device?.keepRecording(it) }
        _state.update {
            it.copy(phase = DictationPhase.Done, draft = "", level = 0f, recording = audio)
        }
    }

    private fun hear(block: FloatArray) {
        if (stopping) return
        reader.hear(block)
        val instant = now()
        // Level updates at most once per 80 ms of now(), e.g. blocks at 1000, 1050 and 1100 update
        // at 1000 and 1100 only.
        if (instant - lastLevelAt > 80) {
            lastLevelAt = instant
            // RMS 0.05 gives 0.6; RMS 0.1 gives 1.2, capped to 1.
            val level = (rms(block) * 12f).coerceAtMost(1f)
            _state.update { it.copy(level = level) }
        }
    }

    internal fun refuse(message: String) = fail(message)

    private fun fail(message: String) {
        // Any failure also releases the microphone.
        capture?.stop()
        capture = null
        _state.update {
            it.copy(phase = DictationPhase.Error, level = 0f, error = message)
        }
    }
}
