package app.cybetra.core.notes

/** Where a notes session is. */
enum class NotesPhase { Starting, Listening, Reading, Finishing, Done, Error }
