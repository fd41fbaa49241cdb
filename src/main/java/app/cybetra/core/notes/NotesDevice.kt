package app.cybetra.core.notes

import app.cybetra.core.Attachment

/**
 * Everything Notes needs from the device it is on. Implemented once per target,
 * so the flows above stay shared.
 */
interface NotesDevice {

  /** The live sources this handset can hear. */
  val sources: List<NoteSource>

  /**
   * Capture [source], handing each chunk of audio to [onAudio]. [onEnded] is
   * called when the capture ends.
   */
  suspend fun startCapture(
    source: NoteSource,
    onAudio: (FloatArray) -> Unit,
    onEnded: () -> Unit,
  ): Capture

  /** Capture dictation; by default the same as capturing [NoteSource.Room]. */
  suspend fun startDictation(
    onAudio: (FloatArray) -> Unit,
    onEnded: () -> Unit,
  ): Capture = startCapture(NoteSource.Room, onAudio, onEnded)

  /** Pick a finished recording and copy it somewhere Cybetra can keep reading. */
  fun pickRecording(done: (copiedTo: String?, error: String?) -> Unit)

  /** Decode the recording at [path]. */
  suspend fun decode(path: String): PcmSource

  /** Keep a recording as an attachment, or null if it could not be kept. */
  fun keepRecording(audio: AdpcmWav): Attachment?

  val callTip: String
    get() = "On a call, headphones stop your own voice being heard twice."

  /** What to show while the capture for [source] is starting. */
  fun startHint(source: NoteSource): String =
    if (source == NoteSource.Room) "Waiting for microphone access…" else "Allow the audio when asked…"
}
