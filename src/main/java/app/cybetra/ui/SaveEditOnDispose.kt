package app.cybetra.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Save any unsaved edit to this idea body when the editor leaves composition
 * with text that differs from the original.
 */
private class SaveEditOnDispose(
    private val original: String,
    private val scope: CoroutineScope,
    private val latest: State<String>,
    private val pad: Pad,
    private val idea: Idea,
) : DisposableEffectResult {
    override fun dispose() {
        // Unchanged text skips the save, so opening and closing the editor writes nothing.
        if (latest.value != original) {
            // dispose cannot suspend, so the save is launched in scope and stops if scope is
            // cancelled.
            scope.launch { pad.edit(idea.id, bodyToSave(idea, latest.value)) }
        }
    }
}
