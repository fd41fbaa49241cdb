package app.cybetra.ui

import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesKeep

/** Forwards the chosen keep setting to [Notes.setKeep]. */
internal class StartPaneKeep(
    private val notes: Notes,
) : (NotesKeep) -> Unit {
    /**
     * As a function type, this can be passed directly as a change callback.
     */
    override fun invoke(keep: NotesKeep) = notes.setKeep(keep)
}
