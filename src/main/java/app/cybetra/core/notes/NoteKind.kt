package app.cybetra.core.notes

/** The shape of a line in a note. */
enum class NoteKind { Point, Action, Decision, Question }
