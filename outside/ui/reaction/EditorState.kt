package app.cybetra.ui.reaction

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The editor's navigation and modal/busy state.
 *
 * [back] only leaves the export screen once nothing is busy.
 */
@Stable
internal class EditorState {
    /** The open tool; null = none. */
    internal var tool: Any? by mutableStateOf(null)

    /** Index of the selected clip; null = nothing selected. */
    internal var selected: Int? by mutableStateOf(null)

    /**
     * Back checks this first, so it outranks the discard prompt, the tool and the selection.
     */
    internal var exporting by mutableStateOf(false)

    /** The busy notice; null when idle. */
    internal var busy by mutableStateOf<String?>(null)

    /** Whether the leave-without-saving prompt is showing. */
    internal var confirmDiscard by mutableStateOf(false)

    /**
     * The editor's back key: undo one level, never the whole screen.
     */
    fun back() {
        // While a busy notice shows, back does nothing, so a running export is never left.
        if (exporting) {
            if (busy == null) exporting = false
        } else if (confirmDiscard) {
            confirmDiscard = false
        } else if (tool != null) {
            tool = null
        } else if (selected != null) {
            selected = null
        } else {
            // With nothing left to close, back asks before leaving.
            confirmDiscard = true
        }
    }
}
