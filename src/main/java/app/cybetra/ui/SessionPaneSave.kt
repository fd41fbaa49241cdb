package app.cybetra.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesState
import app.cybetra.platform.dateLabel

/**
 * Saves the session through [Notes.save], labelled with the date it started, then clears the
 * saving flag and reports the saved idea, if any.
 */
internal class SessionPaneSave(
    private val notes: Notes,
    private val pad: Pad,
    private val onSaved: (Idea) -> Unit,
    private val sState: State<NotesState>,
    private val saving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The start time is read when the save runs, so the label reflects the current state.
        val label = dateLabel(sState.value.startedAt)
        val idea = notes.save(pad, label)
        saving.value = false
        // A null result means nothing was saved, so onSaved is skipped.
        idea?.let(onSaved)
    }
}
