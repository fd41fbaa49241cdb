/*
 * Holds a session's summary: a title, plus takeaway and action notes.
 */
package app.cybetra.core.notes

data class NotesSummary(
  val title: String,
  val takeaways: List<Note>,
  val actions: List<Note>,
)
