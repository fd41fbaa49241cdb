/*
 * Searches the pad as the user types, with two sources combined. A local leg runs Recall.search
 * over state.ideas. A server leg calls pad.searchServer after a 250ms pause and keeps the answer
 * in remote. Local hits are merged with remote.words, capped at 80, then narrowed by the selected
 * Filter chip and listed. Any remote.meaning hits not already listed go under a "Similar in
 * meaning" heading. Back or Escape call onBack.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.Recall
import app.cybetra.core.ServerSearch
import app.cybetra.platform.PlatformBackHandler
import kotlinx.coroutines.delay

/** Search over the pad: local recall merged with the server's word and meaning matches. */
@Composable
fun SearchScreen(pad: Pad, state: PadState, onOpen: (Idea) -> Unit, onBack: () -> Unit) {
    val c = PadTheme.colors
    val focus = remember { FocusRequester() }
    val focusMgr = LocalFocusManager.current
    // The query and filter survive recreation, but remote does not. Because LaunchedEffect(query)
    // runs again when the screen enters composition, a restored query fetches fresh server
    // results.
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(Filter.All) }
    // Server leg: debounced 250ms. `remember` (not saved), unlike the query and filter.
    var remote by remember { mutableStateOf(ServerSearch()) }
    var searching by remember { mutableStateOf(false) }

    PlatformBackHandler(true, onBack)
    // The short wait lets the field attach before focus is asked for. runCatching swallows any
    // exception from requestFocus, so the field simply stays unfocused instead of crashing the
    // screen.
    LaunchedEffect(Unit) { delay(60); runCatching { focus.requestFocus() } }
    // Keyed on query, so each change cancels the running block, including its delay or server
    // call, and starts over. Only a query left unchanged for 250ms reaches the server.
    LaunchedEffect(query) {
        // Clearing remote first keeps results for an older query from merging with local hits for
        // the new one.
        remote = ServerSearch()
        // A blank query leaves remote empty and makes no call.
        if (query.isBlank()) return@LaunchedEffect
        delay(250)
        searching = true
        // A block cancelled by a newer keystroke never assigns remote. finally still resets the
        // spinner, whether the call is cancelled or throws.
        try {
            remote = pad.searchServer(query)
        } finally {
            searching = false
        }
    }

    // Recomputed only when the ideas, private mode or query change. A blank query shows
    // state.inView unchanged; otherwise Recall.search ranks all ideas, keeping at most 60.
    val results = remember(state.ideas, state.appearance.privateMode, query) {
        if (query.isBlank()) state.inView else Recall.search(state.ideas, query, 60)
    }
    // Local hits merged with the server's word matches, at most 80.
    val merged = Recall.merge(results, remote.words, 80)
    // The filter runs after the 80 cap, so hidden items still use up slots. For example, 80 merged
    // hits with 30 matching the filter show 30.
    val shown = merged.filter { filter.matches(it) }
    // Collects the listed ids so a meaning match already shown above is not repeated in the
    // related section.
    val shownIds = shown.mapTo(HashSet()) { it.id }
    val related = if (query.isBlank()) emptyList()
    else remote.meaning.filter { it.id !in shownIds && filter.matches(it) }

    // The first matching branch wins. A blank query in private mode shows the privacy notice under
    // any filter. A blank query with Filter.All shows no line. A query with no shown hits shows
    // nothing while the server is pending, the long hint when related is also empty, and the short
    // message otherwise.
    val countText = when {
        state.appearance.privateMode && query.isBlank() ->
            if (shown.isEmpty()) "Private mode is on. Your private ideas stay hidden until you search for one."
            else "Private mode: only public ideas show. Search to find a private one."
        query.isBlank() && filter == Filter.All -> null
        shown.isEmpty() && searching -> null   // don't name results until they're known
        shown.isEmpty() && related.isEmpty() -> "Nothing has all of those words. Fewer words find more; \"quotes\" keep a phrase together."
        shown.isEmpty() -> "Nothing has all of those words"
        else -> "${shown.size} ${if (shown.size == 1) "idea" else "ideas"}"
    }

    Column(
        Modifier.fillMaxSize().onPreviewKeyEvent {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onBack(); true } else false
        },
    ) {
        LocalWindowDragArea.current {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = c.ink)
            }
            // A 50 percent corner radius gives the search bar fully round ends. The clip comes
            // before the background so the fill follows that shape.
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(c.surface)
                    .padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, contentDescription = null, Modifier.size(20.dp), tint = c.muted)
                Box(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 14.dp)) {
                    // The placeholder sits under the field in the same Box and shows only while
                    // the query is empty.
                    if (query.isEmpty()) Text("Search your pad", color = c.muted, fontSize = 17.sp)
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.ink),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accent),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus)
                            .semantics { contentDescription = "Search your pad" },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focusMgr.clearFocus() }),
                    )
                }
                // The spinner shows only after the 250ms pause, while the server call is in
                // flight.
                if (searching) CircularProgressIndicator(Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp)
                if (query.isNotEmpty()) {
                    // Emptying the query restarts the server effect, which clears the remote
                    // results. Focus goes back to the field, as the button leaves with the query,
                    // so Esc still reaches this screen.
                    IconButton(onClick = { query = ""; focus.requestFocus() }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear search", tint = c.muted)
                    }
                }
            }
        }
        }
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)) {
            // One chip per Filter entry, in declaration order. Tapping one replaces the saved
            // filter.
            Filter.entries.forEach { f ->
                Chip(f.label, selected = f == filter) { filter = f }
            }
        }
        countText?.let {
            Text(
                it,
                color = c.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 24.dp, top = 8.dp, bottom = 4.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Keying by id lets animateItem move cards when the ranking changes and keeps the
            // scroll position tied to items.
            items(shown, key = { it.id }) { idea -> SearchResultItem(idea, state, onOpen, query) }
            if (related.isNotEmpty()) {
                item("related-heading") {
                    Text(
                        "Similar in meaning",
                        color = c.muted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 4.dp)
                            .semantics { heading() },
                    )
                }
                // The "related-" prefix keeps these keys apart from the main list's plain ids,
                // since LazyColumn needs every key to be unique.
                items(related, key = { "related-${it.id}" }) { idea -> RelatedResultItem(idea, onOpen, query) }
            }
        }
    }
}

@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = PadTheme.colors
    Text(
        label,
        color = if (selected) c.onAccent else c.ink,
        fontSize = 14.sp,
        modifier = Modifier
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(50))
            .background(if (selected) c.accent else c.surface)
            .then(Modifier.semanticsSelected(selected))
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** One search hit: a card, pending while its id waits for the server or the idea is local. */
@Composable
fun LazyItemScope.SearchResultItem(idea: Idea, state: PadState, onOpen: (Idea) -> Unit, query: String) {
    // A hit counts as pending if its id is in state.pendingIds or the idea is local.
    val isPending=state.pendingIds.contains(idea.id)||idea.isLocal

    IdeaCard(
    idea=idea,
    query=query,
    isPending=isPending,
    onClick={onOpen(idea)},
    onRemove=null,
    modifier=Modifier.animateItem()
    )
}

/** One meaning match. */
@Composable
fun LazyItemScope.RelatedResultItem(idea: Idea, onOpen: (Idea) -> Unit, query: String) {
    // Meaning matches always show as not pending and offer no remove action.
    IdeaCard(
    idea=idea,
    query=query,
    isPending=false,
    onClick={onOpen(idea)},
    onRemove=null,
    modifier=Modifier.animateItem()
    )
}

/**
 * Exposes the chip's selected state to accessibility services.
 */
fun Modifier.semanticsSelected(selected: Boolean): Modifier = semantics { this.selected = selected }

/**
 * Passing null for both the interaction source and the indication gives a click with no ripple or
 * press feedback.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = clickable(interactionSource = null, indication = null, onClick = onClick)
