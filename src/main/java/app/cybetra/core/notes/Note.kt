package app.cybetra.core.notes

/** A finished line of the note. */
data class Note(val kind: NoteKind, val text: String, val at: Double)
