/*
 * Holds one snapshot of a notes session (its phase, source, progress, transcript pieces, summary
 * and any error), with two flags derived from those fields.
 */
package app.cybetra.core.notes

data class NotesState(
  val phase: NotesPhase,
  val source: NoteSource,
  val startedAt: Long,
  /** A recording's name. */
  val name: String? = null,
  val position: Double = 0.0,
  val duration: Double? = null,
  val level: Float = 0f,
  val draft: String = "",
  val segments: List<Segment> = emptyList(),
  val notes: List<Note> = emptyList(),
  val summary: NotesSummary? = null,
  val language: String? = null,
  val download: Pair<Long, Long>? = null,
  val modelReady: Boolean = false,
  val error: String? = null,
) {
  /** True unless the source is a recording file. */
  val live: Boolean get() = source != NoteSource.File

  /**
   * True in Starting, Listening, Reading and Finishing; false once the phase is Done or Error.
   */
  val working: Boolean
    get() = phase == NotesPhase.Starting || phase == NotesPhase.Listening || phase == NotesPhase.Reading || phase == NotesPhase.Finishing
}
