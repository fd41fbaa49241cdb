package app.cybetra.core.notes

/** How much of a notes session is saved. */
enum class NotesKeep(val label: String, val hint: String) {
  /**
   * NotesChoices stores these names, so renaming one resets the saved choice.
   */
  Full("Full notes", "Saves the notes, the summary, the transcript, and the recording."),
  Summary("Summary", "Saves the summary, to-dos, and decisions, with the recording."),
}
