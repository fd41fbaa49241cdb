package app.cybetra.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes

/**
 * Renders one row per source, emphasizing the one equal to ready.
 */
public class StartPaneItemContent(
    private val items: List<NoteSource>,
    private val ready: NoteSource,
    private val notes: Notes,
) : LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        // The click handler is remembered per source and notes, so it is rebuilt only when either
        // changes.
        Situation(
            icon = iconFor(s),
            name = s.label,
            blurb = s.hint,
            emphasized = s == ready,
            onClick = remember(s, notes) {
                {
                    // A file source opens the recording picker instead of starting a live session.
                    if (s == NoteSource.File) {
                        notes.pickRecording()
                    } else {
                        notes.start(s)
                    }
                }
            },
        )
    }
}
