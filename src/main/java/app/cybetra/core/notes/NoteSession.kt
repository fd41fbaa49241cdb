/*
 * NoteSession runs one note-taking session, from live device capture or from a decoded file, and
 * publishes every change as a NotesState through a StateFlow. The speech model loads alongside
 * capture or decoding, and transcription runs on a single-threaded worker. Each committed line is
 * de-duplicated, turned into notes by NoteMaker, and saved to a KeyValueStore every few seconds so
 * the companion's saved() can rebuild a finished state later. stop() lets transcription drain and
 * complete, while cancel() ends the job and clears the saved copy. The top-level functions build a
 * finished state from segments in one pass and render a state as Markdown, capping the
 * transcript's size.
 */
package app.cybetra.core.notes

import app.cybetra.core.Attachment
import app.cybetra.core.KeyValueStore
import app.cybetra.core.speech.SpeechModel
import app.cybetra.core.speech.Whisper
import app.cybetra.core.speech.transcribeRecording
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * file pairs an audio path with an optional display name, and runRecording needs it when source is
 * File.
 */
class NoteSession(
  private val source: NoteSource,
  private val device: NotesDevice,
  private val model: SpeechModel,
  private val store: KeyValueStore,
  private val scope: CoroutineScope,
  private val now: () -> Long,
  private val file: Pair<String, String?>? = null
) {
  /**
   * The state starts in Starting, with startedAt read from now() at construction; runLive resets
   * startedAt once capture has begun.
   */
  private val _state = MutableStateFlow(
    NotesState(
      phase = NotesPhase.Starting,
      source = source,
      startedAt = now(),
      name = file?.second
    )
  )
  val state: StateFlow<NotesState> = _state.asStateFlow()

  private val recording = AdpcmWav()
  private val maker = NoteMaker()
  private val reader = LiveReader(recording::write)
  /**
   * Counts every sample passed to hear(); dividing by SAMPLE_RATE gives the live position in
   * seconds.
   */
  @Volatile private var heardSamples = 0L

  // All whisper work runs one block at a time on this dispatcher.
  private val worker = Dispatchers.Default.limitedParallelism(1)

  private var capture: Capture? = null
  /**
   * Volatile because the capture callback and the reader's stopping lambda on the worker read it,
   * while stop() and cancel() write it.
   */
  @Volatile private var stopping = false
  private var lastLevelAt = 0L
  private var savedAt = 0L
  private var job: Job? = null

  /**
   * Cancellation is rethrown so that cancel() ends quietly. A Cancelled CaptureError gives an
   * empty error message, and any other failure is worded by modelReady, which tells a failed model
   * download apart from a failure after loading.
   */
  fun start() {
    job = scope.launch {
      try {
        if (source == NoteSource.File) runRecording() else runLive()
      } catch (error: CancellationException) {
        throw error
      } catch (error: CaptureError) {
        if (error.reason == CaptureError.Reason.Cancelled) {
          fail("")
        } else {
          fail(error.message ?: error.reason.help)
        }
      } catch (error: Throwable) {
        fail(
          if (_state.value.modelReady) "The speech model stopped unexpectedly. Try again."
          else "Couldn't get the speech model. Check your connection and try again."
        )
      }
    }
  }

  /**
   * The stopping flag makes repeat calls do nothing, and Finishing is set only while the state
   * reports working. wake() lets a waiting reader see stopping, finish, and return to runLive,
   * which then calls complete().
   */
  fun stop() {
    if (stopping) return
    stopping = true
    capture?.stop()
    capture = null
    _state.update { if (it.working) it.copy(phase = NotesPhase.Finishing, level = 0f) else it }
    reader.wake()
  }

  /**
   * Unlike stop(), this cancels the job, so complete() never runs and the saved session is
   * removed.
   */
  fun cancel() {
    stopping = true
    capture?.stop()
    capture = null
    job?.cancel()
    clearSaved(store)
  }

  private suspend fun runLive() {
    // The model load starts before capture so that any download overlaps listening.
    val loading = scope.launchModel()
    capture = device.startCapture(source, ::hear) { stop() }
    // If stop() ran while startCapture was still running, capture was null at that moment, so the
    // new capture is stopped here.
    if (stopping) capture?.stop()
    _state.update { it.copy(phase = if (stopping) NotesPhase.Finishing else NotesPhase.Listening, startedAt = now()) }

    val whisper = loading.await()
    withContext(worker) {
      reader.run(
        whisper = whisper,
        stopping = { stopping },
        onLine = { commit(listOf(it)) },
        onDraft = { draft -> _state.update { it.copy(draft = draft) } },
        onLanguage = { lang -> _state.update { it.copy(language = lang) } }
      )
    }
    complete()
  }

  /**
   * Level and position are published at most once per 120 ms. For example, an RMS of 0.05 gives a
   * level of 0.6, and an RMS of 0.1 gives 1.2, which is clamped to 1.
   */
  private fun hear(block: FloatArray) {
    if (stopping) return
    heardSamples += block.size.toLong()
    reader.hear(block)
    val t = now()
    if (t - lastLevelAt > 120) {
      lastLevelAt = t
      val level = (rms(block) * 12).coerceAtMost(1f)
      val heard = heardSamples.toDouble() / SAMPLE_RATE
      _state.update { it.copy(level = level, position = heard) }
    }
  }

  private suspend fun runRecording() {
    val path = file!!.first
    _state.update { it.copy(phase = NotesPhase.Reading) }

    val loading = scope.launchModel()
    // Any decode failure other than cancellation becomes an Unsupported CaptureError, whose
    // message start() shows as is.
    val pcm = try {
      withContext(Dispatchers.Default) { device.decode(path) }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Throwable) {
      throw CaptureError(CaptureError.Reason.Unsupported, "We couldn't read any audio from that file. Try an MP3, WAV, M4A, or MP4.")
    }
    pcm.use { pcm ->
      if (pcm.size == 0) throw CaptureError(CaptureError.Reason.Unsupported, "That file has no sound in it.")
      _state.update { it.copy(duration = pcm.size.toDouble() / SAMPLE_RATE) }

      // The whole file is copied into the kept recording in reads of WINDOW (480,000) samples
      // before transcription begins.
      withContext(Dispatchers.Default) {
        var at = 0
        while (at < pcm.size) {
          recording.write(pcm.read(at, WINDOW))
          at += WINDOW
        }
      }

      val whisper = loading.await()
      withContext(worker) {
        whisper.transcribeRecording(
          pcm = pcm,
          stopping = { stopping },
          onProgress = { seconds, fresh, lang ->
            commit(fresh)
            _state.update { it.copy(position = seconds, language = lang) }
          }
        )
      }
    }
    complete()
  }

  // The session's end, by cancel() or a failed start, cancels the load.
  private suspend fun CoroutineScope.launchModel(): Deferred<Whisper> = asyncBesideCaller {
    val loaded = model.load { done, total ->
      // The download blocks, so a cancelled load stops at its next progress report.
      ensureActive()
      _state.update { it.copy(download = if (done < total) done to total else null) }
    }
    // modelReady becomes true only after load returns, and start() uses it to choose its error
    // message.
    _state.update { it.copy(download = null, modelReady = true) }
    loaded
  }

  private fun commit(lines: List<Segment>) {
    // Lines already in the state's segments are dropped, so the same line arriving twice leaves
    // the notes unchanged.
    val fresh = dropRepeats(_state.value.segments, lines)
    if (fresh.isEmpty()) return
    val notes = fresh.flatMap { maker.add(it); maker.take() }
    _state.update { it.copy(segments = it.segments + fresh, notes = it.notes + notes) }
    val t = now()
    // Saves are throttled to one per 3,000 ms of now(). After a save at 0, commits at 1,000 and
    // 2,500 skip saving, and a commit at 3,500 saves.
    if (t - savedAt > 3_000) {
      savedAt = t
      persist(finished = false)
    }
  }

  private fun complete() {
    // finish() returns the notes NoteMaker still holds plus the summary, and these are appended
    // before the final save is marked finished.
    val (rest, summary) = maker.finish()
    _state.update { it.copy(phase = NotesPhase.Done, level = 0f, draft = "", notes = it.notes + rest, summary = summary) }
    persist(finished = true)
  }

  private fun fail(message: String) {
    capture?.stop()
    capture = null
    _state.update { it.copy(phase = NotesPhase.Error, level = 0f, error = message) }
  }

  private fun persist(finished: Boolean) {
    val session = _state.value
    // Nothing is written until at least one segment exists, and a failing store write is ignored
    // so the session carries on.
    if (session.segments.isEmpty()) return
    val saved = SavedNotes(
      startedAt = session.startedAt,
      source = session.source.name,
      name = session.name,
      lines = session.segments.map { SavedLine(it.start, it.end, it.text) },
      finished = finished
    )
    runCatching { store.put(SAVED_KEY, json.encodeToString(SavedNotes.serializer(), saved)) }
  }

  fun result(keep: NotesKeep, dateLabel: String): Pair<String, List<Attachment>> {
    val session = _state.value
    val text = notesMarkdown(session, keep, dateLabel)
    // Audio is attached only when the recording holds more than 16,000 samples.
    val audio = if (recording.samples > 16_000L) device.keepRecording(recording) else null
    return text to listOfNotNull(audio)
  }

  companion object {
    private const val SAVED_KEY = "notes.lastSession"
    private const val WINDOW = 480_000
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null when the key is missing, the JSON doesn't parse, or no lines were saved. An
     * unknown source name falls back to Room, and notes and summary are rebuilt from the lines
     * instead of being stored.
     */
    fun saved(store: KeyValueStore): NotesState? {
      val text = store.get(SAVED_KEY) ?: return null
      val saved = runCatching { json.decodeFromString(SavedNotes.serializer(), text) }.getOrNull() ?: return null
      val segments = saved.lines.map { Segment(it.start, it.end, it.text) }
      if (segments.isEmpty()) return null
      val (notes, summary) = makeNotes(segments)
      val source = NoteSource.entries.firstOrNull { it.name == saved.source } ?: NoteSource.Room
      return NotesState(
        phase = NotesPhase.Done,
        source = source,
        startedAt = saved.startedAt,
        name = saved.name,
        position = segments.last().end,
        segments = segments,
        notes = notes,
        summary = summary
      )
    }

    fun clearSaved(store: KeyValueStore) {
      store.put(SAVED_KEY, null)
    }
  }
}

/**
 * Upper bound on the Markdown length; notesMarkdown fits the transcript section under it.
 */
const val MAX_IDEA_CHARS = 100_000

/** Turn finished segments into notes + summary in one synchronous pass. */
fun notesFromTranscript(
    segments: List<Segment>,
    source: NoteSource,
    startedAt: Long,
    name: String? = null,
): NotesState {
    val maker = NoteMaker()
    for (s in segments) maker.add(s)
    val (notes, summary) = maker.finish()
    // An empty segment list yields position 0.0.
    return NotesState(
        phase = NotesPhase.Done, source = source, startedAt = startedAt, name = name,
        position = segments.lastOrNull()?.end ?: 0.0, segments = segments,
        notes = notes, summary = summary,
    )
}

/** A finished note rendered as Markdown — the file/share artifact. Full =
 *  summary + notes in order + transcript; Summary = the summary outline, with only the
 *  decisions listed as timestamped note lines when the summary has takeaways. The raw
 *  transcript follows the notes (within the size guard). */
fun notesMarkdown(s: NotesState, keep: NotesKeep, dateLabel: String): String = buildString {
    val sum = s.summary
    appendLine("# ${sum?.title ?: "Notes"}")
    appendLine()
    // With no segments the length falls back to position, and a zero length leaves the clock out
    // of the meta line.
    val len = s.segments.lastOrNull()?.end ?: s.position
    val meta = listOfNotNull(dateLabel, s.name ?: s.source.short, len.takeIf { it > 0 }?.let { formatClock(it) })
    appendLine("_${meta.joinToString(" · ")}_")
    appendLine()
    if (sum != null && sum.takeaways.isNotEmpty()) {
        appendLine("## In short"); appendLine()
        sum.takeaways.forEach { appendLine("- ${it.text}") }; appendLine()
    }
    if (sum != null && sum.actions.isNotEmpty()) {
        appendLine("## To do"); appendLine()
        sum.actions.forEach { appendLine("- [ ] ${it.text}") }; appendLine()
    }
    // Only Summary mode with takeaways narrows the body to decisions; Summary mode without
    // takeaways still lists every note.
    val useSummary = keep == NotesKeep.Summary && sum != null && sum.takeaways.isNotEmpty()
    val body = if (useSummary) s.notes.filter { it.kind == NoteKind.Decision } else s.notes
    if (body.isNotEmpty()) {
        appendLine(if (useSummary) "## Decisions" else "## Notes"); appendLine()
        body.forEach { n ->
            val line = when (n.kind) {
                NoteKind.Action -> "- [ ] ${n.text}"
                NoteKind.Question -> "- **Q:** ${n.text}"
                // The prefix is removed so the bold label isn't doubled.
                NoteKind.Decision -> "- **Decided:** ${n.text.removePrefix("Decided: ")}"
                NoteKind.Point -> "- ${n.text}"
            }
            appendLine("$line _(${formatClock(n.at)})_")
        }
        appendLine()
    }
    // In Summary mode with no notes, fall back to the plain transcript text so the
    // artifact holds more than the header lines.
    if (s.notes.isEmpty() && s.segments.isNotEmpty() && keep == NotesKeep.Summary) {
        appendLine(toText(s.segments)); appendLine()
    }
    if (keep == NotesKeep.Full && s.segments.isNotEmpty()) {
        val header = "## Transcript\n\n"
        // The budget is what is left of MAX_IDEA_CHARS after the text so far, the 15-character
        // header and an 80-character reserve. At 99,000 characters so far it is 905, so the
        // transcript is cut at the last space before that point. A budget of 200 or less leaves
        // the transcript out entirely.
        val budget = MAX_IDEA_CHARS - length - header.length - 80
        if (budget > 200) {
            val t = toText(s.segments)
            append(header)
            append(if (t.length <= budget) t
                   else t.take(budget).substringBeforeLast(' ') + " … _(the rest is in the recording)_")
            appendLine()
        }
    }
}.trimEnd() + "\n"
