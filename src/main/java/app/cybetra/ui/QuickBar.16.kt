package app.cybetra.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.cybetra.core.Idea

/** Items of the note strip, one per idea, each wrapped with its [actions]. */
private fun LazyListScope.noteStripItems(
    ideas: List<Idea>,
    actions: IdeaActions,
) {
    // Lazy list keys must be unique, so noteStripKey must not repeat across ideas.
    items(ideas.size, key = { noteStripKey(ideas[it]) }) { i ->
        WithActions(actions, ideas[i]) { onLong, drag ->
        NoteCard(
            idea = ideas[i],
            showHandle = true,
            mono = false,
            onOpen = { actions.onOpen(ideas[i]) },
            onLongPress = onLong,
            dragHandle = drag,
            pinRadius = 11f,
            pinOwnRow = false,
        )
        }
    }
}

/** Pinned notes as a wrapping grid. */
@Composable
private fun BoxWithConstraintsScope.pinnedGridContent(ideas: List<Idea>, actions: IdeaActions) {
    val gap = 12.dp
    val target = 172.dp
    // Columns are the width divided by 172dp, truncated and clamped to 2–5. For example, 400dp
    // gives 2.3, so 2 columns, and 1000dp gives 5.8, so 5.
    val cols = (maxWidth / target).toInt().coerceIn(2, 5)
    // Each cell gives up one gap from its share, so 400dp over 2 columns makes 188dp cells.
    val cell = maxWidth / cols - gap
    Column {
        // The last row holds the remainder and can be shorter than the others.
        ideas.chunked(cols).forEach { row ->
            Row {
                row.forEach { idea ->
                    WithActions(actions, idea) { onLong, drag ->
                    val open = remember(actions, idea) { { actions.onOpen(idea) } }
                    StickyNote(
                        idea = idea,
                        showHandle = true,
                        overrideWidth = cell,
                        onOpen = open,
                        onLongPress = onLong,
                        dragHandle = drag,
                        bodySize = cell * 0.9f,
                    )
                    }
                }
            }
        }
    }
}

/** "Pin"/"Unpin" item label for the idea menu. */
@Composable
private fun ideaMenuPinLabel(pinned: Boolean) {
    Text(if (pinned) "Unpin" else "Pin")
}

/** Pin icon for the idea menu. */
@Composable
private fun ideaMenuPinIcon(c: PadColors) {
    Icon(pinIcon, contentDescription = null, tint = c.ink)
}
