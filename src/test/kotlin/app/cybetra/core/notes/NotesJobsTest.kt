/*
 * Tests Notes, which turns recorded or dictated audio into transcribed segments, saves them as an
 * idea with the audio attached and keeps a recoverable session in the store. Small fakes sit at
 * each seam: a NotesDevice whose only recording is silence around a tone, a SpeechModel that loads
 * a scripted Whisper, a silent microphone, and model downloads that fail or hang until cancelled.
 * The tests check the finished state and the saved idea. They also check recovery from a new Notes
 * on the same store, and that cancelling or a refused microphone stops a running download.
 */
package app.cybetra.core.notes

import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import app.cybetra.core.MemStore
import app.cybetra.core.speech.Script
import app.cybetra.core.speech.SpeechModel
import app.cybetra.core.speech.TB
import app.cybetra.core.speech.Whisper
import app.cybetra.core.speech.config
import app.cybetra.core.speech.tokenizer
import app.cybetra.core.stubbed
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A recording of a word between silences, read by a scripted Whisper, kept as a made-up file. */
private object Recorded : NotesDevice {
    /**
     * Live capture always throws Unsupported and picking a file returns nothing, so decode is the
     * only way audio enters.
     */
    override val sources = listOf(NoteSource.Room)
    override suspend fun startCapture(source: NoteSource, onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture =
        throw CaptureError(CaptureError.Reason.Unsupported)
    override fun pickRecording(done: (String?, String?) -> Unit) = done(null, null)
    /**
     * Two silences around tone(1.0); the save test expects this to read as the single segment
     * "world".
     */
    override suspend fun decode(path: String): PcmSource = PcmArray(FloatArray(32_000) + tone(1.0) + FloatArray(16_000))
    /**
     * Names the kept file after its sample count so a test can check which audio was kept.
     */
    override fun keepRecording(audio: AdpcmWav) = Attachment(MediaKind.Audio, "kept-${audio.samples}.wav", "audio/wav")
}

private object Scripted : SpeechModel {
    override val downloadBytes = 0L
    override fun isDownloaded() = true
    /**
     * Already downloaded with zero bytes, so load never reports progress and returns the scripted
     * Whisper at once.
     */
    override suspend fun load(progress: (Long, Long) -> Unit) = Whisper(
        Script(mapOf(7 to 5f), mapOf(TB to 10f), mapOf(0 to 1f, 2 to 10f), mapOf(TB + 5 to 10f), mapOf(5 to 10f)),
        config, tokenizer,
    )
}

/** A microphone that opens and hears nothing. */
private object Silent : NotesDevice by Recorded {
    /**
     * Dictation opens but never delivers audio, and stopping it does nothing.
     */
    override suspend fun startDictation(onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture =
        object : Capture { override fun stop() {} }
}

/** A model download that fails at once, or reports a first step and waits until it is stopped. */
private class Downloading(private val fails: Boolean) : SpeechModel {
    val started = CompletableDeferred<Unit>()
    val stopped = CompletableDeferred<Unit>()
    override val downloadBytes = 100L
    override fun isDownloaded() = false
    /**
     * With fails set it throws at once; otherwise it reports 1 of 100 bytes, signals started and
     * waits until its coroutine is cancelled, and the finally completes stopped so tests see the
     * cancellation reached it.
     */
    override suspend fun load(progress: (Long, Long) -> Unit): Whisper {
        if (fails) throw IOException("offline")
        try { progress(1, 100); started.complete(Unit); awaitCancellation() } finally { stopped.complete(Unit) }
    }
}

class NotesJobsTest {
    private val store = MemStore()
    /**
     * A SupervisorJob, so a failing Notes job does not cancel the scope the other jobs run in.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private fun notes() = Notes(Recorded, Scripted, store, scope, System::currentTimeMillis)

    /** Reads the recording to the end and hands back the finished state. */
    private fun Notes.finished(): NotesState = runBlocking {
        // Starts reading the file, then waits up to five seconds for working to turn false; the
        // phase must be Done, and the state's error is shown if not.
        startFile("talk.wav", "talk.wav")
        withTimeout(5_000) { session.value!!.state.first { !it.working } }.also { assertEquals(NotesPhase.Done, it.phase, it.error) }
    }

    @Test fun saveMakesAnIdeaOfTheNotesWithTheRecording() = stubbed {
        val notes = notes()
        val state = notes.finished()
        assertEquals("world", state.segments.single().text)
        // Saves through a Pad signed in on the stub server; the body must equal notesMarkdown with
        // NotesKeep.Full and the same title.
        val idea = notes.save(signedIn(), "May 1")!!
        assertEquals(notesMarkdown(state, NotesKeep.Full, "May 1").trim(), idea.body)
        assertEquals(MediaKind.Audio to "kept-64000.wav", idea.media.single().let { it.kind to it.url })
        // Filed notes leave nothing to recover.
        assertNull(notes().recovered())
    }

    @Test fun dictationStopsItsModelDownloadAndShowsAFailedOne() = runBlocking {
        val slow = Downloading(fails = false)
        // The state shows a download once load reports its first step; cancelling the dictation
        // must then cancel the load, completing stopped.
        val d = Notes(Silent, slow, store, scope, System::currentTimeMillis).dictate()
        withTimeout(5_000) { d.state.first { it.download != null } }
        d.cancel()
        withTimeout(5_000) { slow.stopped.await() }
        // A failed download ends in its error and leaves the scope it was started from running.
        val plain = CoroutineScope(Job() + Dispatchers.Default)
        val failed = Notes(Silent, Downloading(fails = true), store, plain, System::currentTimeMillis).dictate()
        val end = withTimeout(5_000) { failed.state.first { !it.active } }
        // The IOException from load ends as this message in the final state.
        assertEquals("Couldn't get the speech model. Check your connection and try again.", end.error)
        assertTrue(plain.isActive)
    }

    @Test fun aRefusedMicrophoneStopsTheNotesModelDownload() = runBlocking {
        val slow = Downloading(fails = false)
        // The microphone is refused once the download is under way.
        val refusing = object : NotesDevice by Recorded {
            // Waiting for started makes the refusal come only after the download is running.
            override suspend fun startCapture(source: NoteSource, onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture {
                slow.started.await()
                throw CaptureError(CaptureError.Reason.Unsupported)
            }
        }
        val notes = Notes(refusing, slow, store, scope, System::currentTimeMillis)
        notes.start(NoteSource.Room)
        // The refusal must cancel the download; the session then ends with the reason's help text
        // as its error.
        withTimeout(5_000) { slow.stopped.await() }
        val end = withTimeout(5_000) { notes.session.value!!.state.first { !it.working } }
        assertEquals(CaptureError.Reason.Unsupported.help, end.error)
    }

    @Test fun aRecoveredSessionIsFoundAfterANewNotes() {
        val state = notes().finished()
        // A second Notes on the same store recovers the finished session's segments, notes, start
        // time and File source.
        val recovered = notes().recovered()!!
        assertEquals(state.segments to state.notes, recovered.segments to recovered.notes)
        assertEquals(state.startedAt to NoteSource.File, recovered.startedAt to recovered.source)
    }
}
