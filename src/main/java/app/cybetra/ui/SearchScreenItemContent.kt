package app.cybetra.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.cybetra.core.Idea
import app.cybetra.core.PadState

/** Draws one row of the search results. */
class SearchScreenItemContent(
    private val items: List<Idea>,
    private val state: PadState,
    private val onOpen: (Idea) -> Unit,
    private val queryState: MutableState<String>,
) : LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val idea = items[index]
        // Reading the query here makes every visible row recompose as it changes.
        val q = queryState.value
        // A row is marked broken while its id is pending or the idea is local-only.
        val broken = state.pendingIds.contains(idea.id) || idea.isLocal
        // Keyed on onOpen and idea, the same lambda survives recomposition, letting IdeaRow skip.
        val open = remember(onOpen, idea) { { onOpen(idea) } }
        IdeaRow(idea, q, broken, open)
    }

}
