/*
 * Wraps a split as a no-argument callback that holds the split flag, editor state, time and
 * undo/redo stacks for reactionEditorSplit.
 */
package app.cybetra.ui.reaction

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ReactionSplitAction(
    private val canSplit: Boolean,
    private val state: EditorState,
    private val edit: MutableState<ReactionEdit>,
    private val time: MutableLongState,
    private val undo: SnapshotStateList<ReactionEdit>,
    private val redo: SnapshotStateList<ReactionEdit>,
) : () -> Unit {
    /**
     * canSplit is forwarded, not checked here, so every call reaches reactionEditorSplit.
     */
    override fun invoke() {
        reactionEditorSplit(canSplit, state, edit, time, undo, redo)
    }
}
