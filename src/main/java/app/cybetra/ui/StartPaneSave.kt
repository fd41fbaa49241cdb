package app.cybetra.ui

import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesState
import app.cybetra.platform.dateLabel

/**
 * Saves a recovered session, labelled with the date it started, and reports the saved idea,
 * if any.
 */
internal class StartPaneSave(
    private val notes: Notes,
    private val pad: Pad,
    private val saved: NotesState,
    private val onSaved: (Idea) -> Unit,
) {
    suspend operator fun invoke() {
        // The label comes from the recovered state's start time; a null result skips onSaved.
        notes.saveRecovered(pad, saved, dateLabel(saved.startedAt))?.let(onSaved)
    }
}
