package app.cybetra.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cybetra.core.Idea
import app.cybetra.core.PadState

/** A card for an idea, wrapped with its actions. */
@Composable
fun CardWithActions(
    actions: IdeaActions,
    idea: Idea,
    query: String,
    state: PadState,
    modifier: Modifier = Modifier,
) {
    Box (modifier) {
        WithActions(actions, idea) { onLong, drag -> cardWithActionsContent(idea, query, state, actions, onLong, drag) }
    }
}

/** A horizontal strip of free-note cards. */
@Composable
private fun NoteStrip(actions: IdeaActions, ideas: List<Idea>, state: PadState) {
    // The wheel modifier and the row share this state, so wheel turns scroll this row.
    val rowState = rememberLazyListState()
    LazyRow(
        Modifier.wheelScrollsSideways(rowState, rememberCoroutineScope()), rowState,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) { noteStripContent(ideas, actions, this) }
}

/** The pinned ideas, laid out against the available width. */
@Composable
private fun PinnedGrid(actions: IdeaActions, ideas: List<Idea>) {
    // Padding comes after fillMaxWidth, so the content's width is the full width minus 28dp.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) { pinnedGridContent(ideas, actions, this) }
}

/** The text a card share sends: its title and its words, with any embedded image line (`![...`) dropped. */
fun shareText(idea: app.cybetra.core.Idea): String {
    val lines = idea.body.lines()
    // Indented image lines are dropped too, since the check uses the trimmed line. A body of
    // "![pic](a)\nHi" leaves "Hi".
    val value = lines.filterNot { it.trim().startsWith("![") }.joinToString("\n").trim()
    // A blank title or body is left out, and a body equal to the title is sent once, so "Hi" and
    // "Hi" give "Hi".
    return listOf(idea.title, value).filter { it.isNotBlank() }.distinct().joinToString("\n\n")
}
