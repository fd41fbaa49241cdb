/*
 * Wraps a delete as a no-argument callback that holds its editor inputs and hands them to
 * reactionEditorDelete when called.
 */
package app.cybetra.ui.reaction

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.cybetra.core.reaction.Reaction

private class ReactionDeleteAction(
    private val selected: Int?,
    private val cut: Reaction,
    private val state: EditorState,
    private val edit: MutableState<ReactionEdit>,
    private val undo: SnapshotStateList<ReactionEdit>,
    private val redo: SnapshotStateList<ReactionEdit>,
) : () -> Unit {
    /**
     * Each call reuses the same captured values; a null selected is passed through as is.
     */
    override fun invoke() {
        reactionEditorDelete(selected, cut, state, edit, undo, redo)
    }
}
