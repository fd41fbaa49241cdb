/*
 * Shows the public Community board. Remembered state holds the chosen sort, the loaded cards, the
 * last loaded page, flags for more pages, loading and failure, and which card is being read,
 * reported or blocked. A sort change reloads from page 1, and "Load more" asks communityScreenLoad
 * for the next page, which appends only ids not shown yet. A chosen card swaps the feed for
 * PublicIdeaReader. Likes write the server's copy into both feed and reader. Report and block
 * dialogs sit over either view while their card is set, and a successful block strips that
 * author's cards out.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PublicIdea
import app.cybetra.core.REPORT_REASONS
import app.cybetra.core.relativeTime
import app.cybetra.platform.PlatformBackHandler
import app.cybetra.platform.nowMillis
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The feed's sorts, as the server names them, with their labels. */
private val COMMUNITY_SORTS = listOf("new" to "New", "top" to "Top")

/** The public board: everyone's public ideas, to read, like, copy to your pad, report or block. */
@Composable
fun CommunityScreen(pad: Pad, onBack: () -> Unit, onOpenIdea: (Idea) -> Unit, onSearchBrowser: (String) -> Unit) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    // Collected as state, so signedIn follows session changes and the safety actions and copy
    // button appear or vanish with it.
    val state by pad.state.collectAsState()
    val signedIn = state.session != null
    // Holds a server sort key, not a label; it starts at the first entry.
    val sort = remember { mutableStateOf(COMMUNITY_SORTS.first().first) }
    val cards = remember { mutableStateOf(emptyList<PublicIdea>()) }
    // 0 means nothing loaded yet; a successful reset load sets it to 1.
    val page = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Non-null switches the whole screen from the feed to the reader for that card.
    val reading = remember { mutableStateOf<PublicIdea?>(null) }
    // Set by a card's Report action; while non-null the report dialog is shown.
    val reportingCard = remember { mutableStateOf<PublicIdea?>(null) }
    // Set by a card's Block action, which is offered only when the card has an authorId.
    val blockingCard = remember { mutableStateOf<PublicIdea?>(null) }
    // Kept outside the feed branch, so the feed's scroll position survives opening and closing the
    // reader.
    val list = rememberLazyListState()

    // Back first closes an open reader and only leaves the screen when the feed is showing.
    PlatformBackHandler(true) { if (reading.value != null) reading.value = null else onBack() }
    // A new sort starts over from its first page.
    LaunchedEffect(sort.value) { loading.loadInitialPage(pad, failed, page, sort, cards, hasMore) }

    // Read into a local so the reader's callbacks capture this non-null card.
    val open = reading.value
    if (open != null) {
        PublicIdeaReader(
            pad, open, signedIn,
            onBack = { reading.value = null },
            onLike = { communityScreenToggleLike(scope, cards, reading, pad, open) },
            safety = communityScreenSafety(signedIn, reportingCard, blockingCard, open),
            onForked = onOpenIdea,
        )
    } else Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Community", onBack)
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)) {
            // Picking a chip changes sort, which restarts the LaunchedEffect and reloads from page
            // 1.
            COMMUNITY_SORTS.forEach { (key, label) -> Chip(label, selected = sort.value == key) { sort.value = key } }
        }
        val feed = cards.value
        // Loaded cards win over the spinner and error text, so a failed "load more" keeps the feed
        // and shows its error only in the footer.
        when {
            feed.isNotEmpty() -> Unit
            loading.value -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = c.accent, strokeWidth = 2.dp)
            }
            failed.value -> Row(Modifier.padding(start = 24.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Couldn't load Community.", color = c.muted, fontSize = 13.sp)
                // Retry repeats the reset load of page 1, since this branch is reached only with
                // no cards shown.
                TextButton(onClick = { scope.launch { loading.loadInitialPage(pad, failed, page, sort, cards, hasMore) } }) {
                    Text("Try again", color = c.accentText)
                }
            }
            else -> Text("No public ideas yet.", color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(start = 24.dp, top = 8.dp))
        }
        LazyColumn(state = list, contentPadding = PaddingValues(bottom = 24.dp)) {
            // Keys are card ids, which communityScreenLoad keeps unique; every card gets the same
            // null content type.
            items(feed.size, CommunityItemKeys({ it.id }, feed), CommunityItemContentTypes(CommunityItemsNullContentType, feed)) { index ->
                CommunityItemContent(index, feed, pad, scope, reading, cards, signedIn, reportingCard, blockingCard)
            }
            // The footer shows only under a non-empty feed, when the server reported more pages or
            // the last load failed.
            if (feed.isNotEmpty() && (hasMore.value || failed.value)) item("more") {
                Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                    // The spinner replaces the button while a load runs. After a failed page the
                    // button asks for the same page again, since page advances only on success:
                    // with page 2 loaded and page 3 failing, the retry still asks for 3.
                    if (loading.value) CircularProgressIndicator(Modifier.size(24.dp), color = c.accent, strokeWidth = 2.dp)
                    else TextButton(onClick = {
                        scope.launch { communityScreenLoad(pad, loading, failed, page, sort, cards, hasMore, reset = false) }
                    }) { Text(if (failed.value) "Couldn't load more. Try again" else "Load more", color = c.accentText) }
                }
            }
        }
    }

    // Shown over either the feed or the reader; onSend returns pad.report's result, which decides
    // whether the dialog closes.
    reportingCard.value?.let { card ->
        ReportDialog(onSend = { reason, note -> pad.report(card.id, reason, note) }, onDismiss = { reportingCard.value = null })
    }
    blockingCard.value?.let { card ->
        val userId = card.authorId ?: return@let
        // onBlock returns pad.block's result, and BlockDialog closes only when it is true.
        BlockDialog(card.authorName, onBlock = {
            pad.block(userId, true).also { ok ->
                // Their ideas leave the feed, and the reader if it shows one.
                if (ok) cards.value = cards.value.filterNot { it.authorId == userId }
                if (ok && reading.value?.authorId == userId) reading.value = null
            }
        }, onDismiss = { blockingCard.value = null })
    }
}

/**
 * The Boolean receiver is passed as the loading flag; reset is always true for this initial load.
 */
private suspend fun MutableState<Boolean>.loadInitialPage(
    pad: Pad,
    failed: MutableState<Boolean>,
    page: MutableState<Int>,
    sort: MutableState<String>,
    cards: MutableState<List<PublicIdea>>,
    hasMore: MutableState<Boolean>,
) = communityScreenLoad(
    pad = pad,
    loading = this,
    failed = failed,
    page = page,
    sort = sort,
    cards = cards,
    hasMore = hasMore,
    reset = true,
)

/** Loads the first page (reset) or the page after [page], appending cards not shown yet. */
private suspend fun communityScreenLoad(
    pad: Pad,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    page: MutableState<Int>,
    sort: MutableState<String>,
    cards: MutableState<List<PublicIdea>>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // A reset asks for page 1, otherwise the page after the last one loaded; after pages 1 and 2,
    // next is 3.
    val next = if (reset) 1 else page.value + 1
    // Cleared before the request, so the old sort's cards vanish at once and the empty-feed
    // spinner shows.
    if (reset) cards.value = emptyList()
    // The empty-state spinner and the footer spinner both read this flag while the request runs.
    loading.value = true
    val got = pad.community(sort.value, next)
    loading.value = false
    // Set from this result alone, so a success clears an earlier failure.
    failed.value = got == null
    // On failure, page, cards and hasMore stay as they were, so a retry asks for the same page.
    if (got == null) return
    // Ids already shown are skipped, so an idea returned on two pages appears once and the list
    // keys stay unique.
    val shown = cards.value.mapTo(HashSet()) { it.id }
    cards.value = cards.value + got.ideas.filter { it.id !in shown }
    // Advances only after a successful answer.
    page.value = next
    // Taken from the server's answer; false hides the footer unless a load failed.
    hasMore.value = got.hasMore
}

/** Adapts a `(T) -> Any` key lambda to the `(Int) -> Any` shape a lazy list's key slot expects. */
class CommunityItemKeys<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Index must lie within items; lazy lists require unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/** Adapts a `(T) -> Any?` content-type lambda to the `(Int) -> Any?` shape a lazy list's content-type slot expects. */
class CommunityItemContentTypes<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Items sharing a content type may reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Default content type for community list items: always null. */
object CommunityItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Draws the card at index in items and builds its callbacks. Reading, liking, reporting and
 * blocking all write into the screen's shared state holders. index comes from items(feed.size)
 * over the same list, so it is in range.
 */
@Composable
fun LazyItemScope.CommunityItemContent(
    index: Int,
    items: List<PublicIdea>,
    pad: Pad,
    scope: CoroutineScope,
    reading: MutableState<PublicIdea?>,
    cards: MutableState<List<PublicIdea>>,
    signedIn: Boolean,
    reportingCard: MutableState<PublicIdea?>,
    blockingCard: MutableState<PublicIdea?>,
) {
    val card = items[index]
    // Remembered per card so CommunityCard gets a stable callback across recompositions.
    val onRead = remember(card) { { reading.value = card } }
    // Rebuilt when scope, pad or card changes, since the toggle captures all three.
    val onLike = remember(scope, pad, card) {
        { communityScreenToggleLike(scope, cards, reading, pad, card) }
    }
    // Safety is rebuilt on each composition and is null when signed out or on your own idea, which
    // hides Report and Block.
    CommunityCard(pad, card, onRead, onLike, communityScreenSafety(signedIn, reportingCard, blockingCard, card))
}

/** One idea on the board: author and age, title, snippet, photo, then its actions. */
@Composable
private fun CommunityCard(pad: Pad, card: PublicIdea, onRead: () -> Unit, onLike: () -> Unit, safety: CardSafety?) {
    val c = PadTheme.colors
    // Padding before the clip leaves a gap around each card, and the clickable sits inside the
    // clip, so the rounded surface opens the reader.
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(18.dp)).background(c.surface)
            .clickable(onClick = onRead).padding(start = 16.dp, top = 14.dp, end = 8.dp),
    ) {
        // Author name, then " · @username" only when a username exists, then the idea's age
        // measured against the current clock.
        Text(
            card.authorName + (card.authorUsername?.let { " · @$it" } ?: "") + " · " + relativeTime(card.createdAt, nowMillis()),
            color = c.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A blank title is left out rather than drawn as an empty line.
        if (card.title.isNotBlank()) {
            Text(card.title, color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        }
        if (card.snippet.isNotBlank()) {
            // The snippet is capped at four lines with an ellipsis; the full body shows only in
            // the reader.
            Text(card.snippet, color = c.ink, fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
        // The photo path goes through pad.absoluteUrl before loading, and the image is cropped to
        // at most 240dp high.
        card.photoUrl?.let {
            AsyncImage(
                model = pad.absoluteUrl(it), contentDescription = "Photo", contentScale = ContentScale.Crop,
                modifier = Modifier.padding(top = 8.dp, end = 8.dp).fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)),
            )
        }
        CardActions(card, onLike, safety)
    }
}

/** Like (with the count), then report and block where [safety] offers them. */
@Composable
private fun CardActions(card: PublicIdea, onLike: () -> Unit, safety: CardSafety?) {
    val c = PadTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Icon, description and tint follow card.liked, so the heart shows the state last received
        // rather than the tap.
        IconButton(onClick = onLike) {
            Icon(
                if (card.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (card.liked) "Unlike" else "Like",
                tint = if (card.liked) c.accent else c.muted,
            )
        }
        // The count is the card's last received value and changes only when the server's answer
        // replaces the card.
        Text("${card.likes}", color = c.muted, fontSize = 13.sp)
        // The spacer pushes Report and Block to the row's far end.
        Spacer(Modifier.weight(1f))
        // A null safety, when signed out or on your own idea, shows neither Report nor Block.
        safety?.let { s ->
            TextButton(onClick = s.onReport) { Text("Report", color = c.muted, fontSize = 13.sp) }
            // Block shows only when onBlock is set, which needs an authorId.
            s.onBlock?.let { TextButton(onClick = it) { Text(s.blockLabel, color = c.muted, fontSize = 13.sp) } }
        }
    }
}

/** Likes or unlikes [card]; the server's answer replaces it in the feed and in the reader. */
private fun communityScreenToggleLike(
    scope: CoroutineScope,
    cards: MutableState<List<PublicIdea>>,
    reading: MutableState<PublicIdea?>,
    pad: Pad,
    card: PublicIdea,
) {
    // Runs in the caller's scope, so the feed and reader update only after the server answers.
    scope.launch {
        // Sends the opposite of the card's liked flag; a null answer leaves feed and reader
        // unchanged.
        val updated = pad.like(card.id, !card.liked) ?: return@launch
        // Swaps in the server's copy by id, leaving every other card and the order alone.
        cards.value = cards.value.map { if (it.id == updated.id) updated else it }
        // The reader is updated only if it shows the same idea.
        if (reading.value?.id == updated.id) reading.value = updated
    }
}

/** Signed out or on your own idea there is nothing to report or block. */
private fun communityScreenSafety(
    signedIn: Boolean,
    reportingCard: MutableState<PublicIdea?>,
    blockingCard: MutableState<PublicIdea?>,
    card: PublicIdea,
): CardSafety? {
    // card.mine marks your own idea.
    if (!signedIn || card.mine) return null
    // Report is always offered here; onBlock is null when authorId is null, so such a card gets
    // Report only.
    return CardSafety(
        onReport = { reportingCard.value = card },
        onBlock = card.authorId?.let { { blockingCard.value = card } },
        blockLabel = "Block ${card.authorName}",
    )
}

/** A card's report and block actions. [onBlock] is null on a card that has no
 * block to offer; [blockLabel] is the label shown for the block action. */
private class CardSafety(
    val onReport: () -> Unit,
    val onBlock: (() -> Unit)?,
    val blockLabel: String,
)

/** One public idea in full, with like, report, block and "Copy to my pad". */
@Composable
private fun PublicIdeaReader(
    pad: Pad,
    card: PublicIdea,
    signedIn: Boolean,
    onBack: () -> Unit,
    onLike: () -> Unit,
    safety: CardSafety?,
    onForked: (Idea) -> Unit,
) {
    /**
     * Shows one public idea in full, under a top bar with the author's name and, when signed in,
     * the copy action.
     */
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    /**
     * Keyed on the card id, so another card starts with no copy in progress and no old error.
     */
    val forking = remember(card.id) { mutableStateOf(false) }
    val forkFailed = remember(card.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        LocalWindowDragArea.current {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.ink)
                }
                Text(
                    card.authorName, color = c.ink, style = MaterialTheme.typography.titleLarge,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // Shown only when signed in and disabled during a copy; the old error is cleared
                // before each try.
                if (signedIn) TextButton(enabled = !forking.value, onClick = {
                    forking.value = true
                    forkFailed.value = false
                    scope.launch { forkPublicIdea(pad, card, onForked, forking, forkFailed) }
                }) { Text("Copy to my pad", color = c.accentText) }
            }
        }
        // weight(1f) takes the height under the top bar, and the text column is capped at 720dp
        // wide.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).widthIn(max = 720.dp).padding(horizontal = 20.dp)) {
            // Stays visible after a failed copy until the next try clears it.
            if (forkFailed.value) Text("Couldn't copy it to your pad. Try again.", color = c.danger, fontSize = 13.sp)
            Text(relativeTime(card.createdAt, nowMillis()), color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
            // Image paths inside the Markdown body are made absolute through pad.absoluteUrl.
            MarkdownView(card.body, imageUrl = pad::absoluteUrl)
            // The same like, report and block row as on the feed card, fed by the same callbacks.
            CardActions(card, onLike, safety)
        }
    }
}

/**
 * Copies the public idea into the user's pad with pad.fork, then ends the busy state. The new Idea
 * goes to onForked to be opened; on failure only the error flag is set.
 */
private suspend fun forkPublicIdea(
    pad: Pad,
    card: PublicIdea,
    onForked: (Idea) -> Unit,
    forking: MutableState<Boolean>,
    forkFailed: MutableState<Boolean>,
) {
    val copy = pad.fork(card.id)
    // Cleared before onForked runs; a null copy from fork is treated as failure.
    forking.value = false
    if (copy != null) onForked(copy) else forkFailed.value = true
}

/** Report an idea: one of REPORT_REASONS and an optional note. Closes once sent. */
@Composable
private fun ReportDialog(onSend: suspend (String, String) -> Boolean, onDismiss: () -> Unit) {
    // Lets the user pick a reason, add a note and send the report, staying open if sending fails.
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    // Starts on the first reason; the key is what gets sent, the label is what is shown.
    val reason = remember { mutableStateOf(REPORT_REASONS.first().first) }
    val note = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    // While true the Report button is disabled, so one report is in flight at a time.
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { sendReport(onSend, reason, note, failed, busy); if (!failed.value) onDismiss() }
            }) { Text("Report", color = c.danger, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.ink) } },
        title = { Text("Report this idea?") },
        text = {
            Column {
                // Each reason is a full-width selectable row with radio semantics, so tapping
                // anywhere on it picks that key.
                REPORT_REASONS.forEach { (key, label) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(reason.value == key, role = Role.RadioButton) { reason.value = key },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the row's selectable handles the click.
                        RadioButton(selected = reason.value == key, onClick = null)
                        Text(label, color = c.ink, modifier = Modifier.padding(start = 8.dp, top = 6.dp, bottom = 6.dp))
                    }
                }
                // The note is optional and may be sent empty.
                OutlinedTextField(
                    note.value, { note.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    placeholder = { Text("Add a note (optional)") },
                )
                // Shown after a failed send; the dialog stays open with the same reason and note
                // for a retry.
                if (failed.value) Text("Couldn't send the report. Try again.", color = c.danger, fontSize = 13.sp)
            }
        },
    )
}

/** Sends the report, then marks whether it failed and clears the busy flag. */
suspend fun sendReport(
    onSend: suspend (String, String) -> Boolean,
    reason: MutableState<String>,
    note: MutableState<String>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Passes the chosen reason key and the note as typed.
    val reported = onSend(reason.value, note.value)
    // A false result from onSend marks the report failed; busy clears either way.
    failed.value = !reported
    busy.value = false
}

/** Block [name]: their ideas leave the feed. Closes once blocked. */
@Composable
private fun BlockDialog(name: String, onBlock: suspend () -> Boolean, onDismiss: () -> Unit) {
    // Asks before blocking the author; the dialog stays open and shows an error if the block
    // fails.
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf(false) }
    // Disables Block while the request is in flight.
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { blockDialogBlock(onBlock, failed, busy); if (!failed.value) onDismiss() }
            }) { Text("Block", color = c.danger, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.ink) } },
        title = { Text("Block $name?") },
        text = {
            Column {
                // Fixed text naming where a block can be undone.
                Text("You won't see their ideas in Community. You can unblock them in Settings.")
                // Shown after a failed block until a later success clears it.
                if (failed.value) Text("Couldn't block them. Try again.", color = c.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
        },
    )
}

/**
 * Runs the block request and records its outcome for BlockDialog, which closes only when failed
 * ends up false.
 */
private suspend fun blockDialogBlock(
    onBlock: suspend () -> Boolean,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val ok = onBlock()
    // Failed mirrors each result, so a later success clears an earlier failure.
    failed.value = !ok
    busy.value = false
}
