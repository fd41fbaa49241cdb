package app.cybetra.core.notes

import app.cybetra.core.Idea
import app.cybetra.core.KeyValueStore
import app.cybetra.core.Pad
import app.cybetra.core.speech.SpeechModel
import app.cybetra.core.speech.SystemSpeech
import app.cybetra.core.speech.transcribeRecording
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The notebook we carry between screens: the note being taken, the open dictation, and the
 * choices remembered for them. Either can be marked as the one a bubble is showing.
 */
class Notes(
    private val device: NotesDevice,
    private val model: SpeechModel,
    private val store: KeyValueStore,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    /** Speech recognition the system provides, if any; handed to each dictation. */
    private val systemSpeech: SystemSpeech? = null,
) : Dictator {
    private val _session = MutableStateFlow<NoteSession?>(null)
    val session: StateFlow<NoteSession?> = _session.asStateFlow()

    private val _keep = MutableStateFlow(NotesChoices.keep(store))
    val keep: StateFlow<NotesKeep> = _keep.asStateFlow()

    fun setKeep(keep: NotesKeep) {
        _keep.value = keep
        // The flow is updated first, then the choice is kept in the store for the next run.
        NotesChoices.rememberKeep(store, keep)
    }

    /** What this device can record from. */
    val sources: List<NoteSource> get() = device.sources

    /** The device's advice for recording a call. */
    val callTip: String get() = device.callTip

    /** Whether the model is still owed a download. */
    val needsDownload: Boolean get() = !model.isDownloaded()

    /** How much it is, to be said before anyone pays it. */
    val downloadBytes: Long get() = model.downloadBytes

    /** The sources offered to the user, out of [sources]. */
    val offered: List<NoteSource> get() = NotesChoices.offered(sources)

    /** The source last chosen on this device. */
    val lastSource: NoteSource? get() = NotesChoices.lastSource(store)

    /** Whether the open session is the one the bubble is showing. */
    val inBubble: Boolean
        get() = _session.value.let { it != null && it === bubbleSession }

    /** Start taking notes. */
    fun start(source: NoteSource, inBubble: Boolean = false) {
        NotesChoices.rememberSource(store, source)
        begin(NoteSession(source, device, model, store, scope, now), inBubble)
    }

    /**
     * Start from a recording the user picks. A pick that finds nothing starts nothing;
     * [picked] is told whether one was found, and the device's error if the pick failed.
     */
    fun pickRecording(inBubble: Boolean = false, picked: (Boolean, String?) -> Unit = { _, _ -> }) {
        // File is remembered even when the pick finds nothing.
        NotesChoices.rememberSource(store, NoteSource.File)
        device.pickRecording { path, error ->
            if (path != null) startFile(path, File(path).name, inBubble)
            picked(path != null, error)
        }
    }

    fun startFile(path: String, name: String?, inBubble: Boolean = false) =
        begin(NoteSession(NoteSource.File, device, model, store, scope, now, file = path to name), inBubble)

    /** One notebook to carry around — taking a new note replaces, and unsaved kept audio must not linger. */
    private fun begin(session: NoteSession, inBubble: Boolean) {
        // Cancel the old session before the new one starts, so two never record at once.
        _session.value?.cancel()
        // Saved audio is dropped before the new session starts, so it can't be offered back later
        // as a lost note.
        NoteSession.clearSaved(store)
        // The bubble mark is set before the session is published, so anyone reading inBubble on
        // the change sees the right answer.
        bubbleSession = if (inBubble) session else null
        _session.value = session
        session.start()
    }

    private var bubbleSession: NoteSession? = null

    /** A session the process lost but left on disk. Nothing reopens it until someone asks. */
    fun recovered(): NotesState? =
        if (_session.value != null) null else NoteSession.saved(store)

    /** File the open session's notes in [pad]. Returns null when there is no session. */
    suspend fun save(pad: Pad, dateLabel: String, keep: NotesKeep = _keep.value): Idea? {
        val current = _session.value ?: return null
        val (text, media) = current.result(keep, dateLabel)
        val idea = pad.capture(text, media)
        // Cleared only after capture returns; if capture throws, the saved notes stay on disk to
        // be recovered.
        NoteSession.clearSaved(store)
        _session.value = null
        releaseIfIdle()
        return idea
    }

    /** File a note a dead process left behind, exactly as if it had finished. */
    suspend fun saveRecovered(pad: Pad, state: NotesState, dateLabel: String): Idea? {
        val text = notesMarkdown(state, _keep.value, dateLabel)
        // As in save, the saved notes are cleared only once capture has returned.
        return pad.capture(text).also { NoteSession.clearSaved(store) }
    }

    /**
     * Read a recording as the note would have been read. Returns null when the model isn't
     * here and no download is allowed, when reading fails, or when nothing was said.
     */
    suspend fun transcribe(
        path: String,
        allowDownload: Boolean = false,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): String? {
        // Return before counting, so an early exit leaves the counter untouched.
        if (!model.isDownloaded() && !allowDownload) return null
        // The counter keeps releaseIfIdle from dropping the model mid-read. Failures are caught
        // below, so it always comes back down.
        transcribing++
        val text = runCatching {
            val whisper = model.load(progress)
            withContext(Dispatchers.Default) {
                // use closes the decoded audio whether reading succeeds or throws.
                device.decode(path).use { audio ->
                    toText(buildList { whisper.transcribeRecording(audio) { _, delta, _ -> addAll(delta) } })
                        .trim().ifEmpty { null }
                }
            }
        }.getOrNull()
        transcribing--
        releaseIfIdle()
        return text
    }

    /** Transcriptions in flight. */
    private var transcribing = 0

    private val _dictation = MutableStateFlow<Dictation?>(null)
    override val dictation: StateFlow<Dictation?> = _dictation.asStateFlow()
    private var bubbleDictation: Dictation? = null

    /**
     * Turn speech into text. The microphone is one: never two. Asking while the notebook is
     * already taking sound is the user saying two things at once — tell them, don't record
     * weather over a meeting.
     */
    override fun dictate(keepAudio: Boolean, inBubble: Boolean): Dictation {
        // Only one dictation at a time: the previous one is cancelled first.
        _dictation.value?.cancel()
        // Audio is only kept where the system's own speech isn't available.
        val keepHere = keepAudio && systemSpeech?.available != true
        val d = Dictation(device, model, scope, keepAudio = keepHere, now, systemSpeech)
        bubbleDictation = if (inBubble) d else null
        _dictation.value = d
        // A refused dictation is still published, so whoever shows it can show why. Only a session
        // that is both live and working blocks the microphone.
        if (_session.value?.state?.value?.let { it.live && it.working } == true)
            d.refuse("Taking notes is using the microphone. Stop it first.")
        else d.start()
        return d
    }

    /** Whether the open dictation is the one the bubble is showing. */
    val dictationInBubble: Boolean
        get() = _dictation.value.let { it != null && it === bubbleDictation }

    override fun endDictation(d: Dictation) {
        // An older dictation that ends late must not clear the newer one that replaced it.
        if (_dictation.value === d) _dictation.value = null
        releaseIfIdle()
    }

    /** Let the saved notes go — the user chose not to file them. */
    fun forgetRecovered() = NoteSession.clearSaved(store)

    fun discard() {
        _session.value?.cancel()
        _session.value = null
        NoteSession.clearSaved(store)
        releaseIfIdle()
    }

    /** Once nothing is taking notes, transcribing or dictating, let the speech model go. */
    private fun releaseIfIdle() {
        // The model goes only when all three are idle; any one of them still needs it loaded.
        if (_session.value == null && transcribing == 0 && _dictation.value == null) model.release()
    }
}
