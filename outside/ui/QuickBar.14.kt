/*
 * Builds the pad's main list as one LazyColumn inside Launchpad, with a search layout when query
 * has text and a browsing layout otherwise. The idea lists are derived first: the visible ideas,
 * the note being edited, Pinned sorted by most recent touch, and Recent as the unpinned rest minus
 * the edited note. Launchpad supplies the list state, the bottom clearance and the cards. Both
 * layouts emit keyed items, so every key must be unique within one list and stay stable across
 * recompositions for animateItem to move cards rather than redraw them.
 */
package app.cybetra.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cybetra.core.Activity
import app.cybetra.core.Ads
import app.cybetra.core.AppAd
import app.cybetra.core.PadState

// Fills a lazy column with headers, idea cards, ad slots and the pinned, recent and earlier sections.
@Composable
fun QuickBar(
    actions: IdeaActions,
    ads: Ads? = null,
    ad: AppAd? = null,
    query: String = "",
    showFab: Boolean = true,
    modifier: Modifier = Modifier,
    state: PadState,
) {
    // The note being edited is listed first under a "working on" header; during a search there is none.
    val inView = if (query.isBlank()) state.ideas.filter { it.inView } else state.ideas
    // firstOrNull takes the first editing idea in state order; any other editing ideas are listed
    // with the rest.
    val working = if (query.isBlank()) state.ideas.firstOrNull { it.editing } else null
    // Sorting by descending lastTouchedMs orders touches at 500 and 900 as 900, 500. Pinned ideas
    // are not excluded for being edited, so an edited pinned note shows both under the working
    // header and in the Pinned grid.
    val pinned = remember(inView) { inView.filter { it.pinned }.sortedByDescending { it.lastTouchedMs } }
    // Keyed on working as well, so the note being edited leaves Recent when editing starts and
    // returns when it ends.
    val recent = remember(inView, pinned, working) {
        // Pinned ideas are removed first, so Recent and Pinned never share a note; the edited note
        // is matched by id, so a copy with changed fields still drops out.
        inView.filterNot { it.pinned }.filterNot { working != null && it.id == working.id }
            .sortedByDescending { it.lastTouchedMs }
    }

    // The add button is hidden while selection mode is on.
    Launchpad(
        fab = { if (showFab && !actions.inSelectionMode) Fab { actions.openComposer() } },
    ) { pad ->
        if (query.isNotBlank()) {
            // Only the size is read, for the Pinned count.
            val pinnedIds = pinned.map { it.id }
            // The search strip, under the Pinned title, holds at most the two most recently touched
            // pinned notes.
            val strip = pinned.take(2)
            val cards = pad.cards
            LazyColumn(
                state = pad.listState,
                contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp + pad.bottomClear),
                modifier = modifier.fillMaxSize(),
            ) {
                // This branch runs only for a non-blank query, which is never empty, so this
                // header always shows during a search.
                if (query.isNotEmpty()) {
                    item(key = "h-new") { SectionTitle("New note  \uD83E\uDD2A") }
                }
                if (state.appearance.privateMode) {
                    item(key = "h-private") { SectionTitle("Private      😎", trailing = "shh") }
                }
                // The count covers every pinned idea while the strip shows at most two, so five
                // pinned ideas give "5" over two notes.
                item(key = "h-strip") { SectionTitle("Pinned", trailing = "${pinnedIds.size}") }
                item(key = "strip") { NoteStrip(actions, strip, state) }
                // During a search inView is all of state.ideas, so this count includes ideas the
                // browsing view hides.
                item(key = "h-cards") { SectionTitle("Your ideas", trailing = "${inView.size}") }

                // An ad slot goes in before the fourth card, or after the list when it is shorter.
                cards.forEachIndexed { index, idea ->
                    if (ad != null && ads != null && index == 3) {
                        // With ten cards the ad becomes the fourth item of the card area, and
                        // cards 3 to 9 move down one place.
                        item(key = "ad-${ad.id}") { AdCard(ad, ads, Modifier.padding(horizontal = 6.dp)) }
                    }
                    // The "c-" prefix plus the idea's id keeps a card's key stable when the list
                    // reorders, which lets the bouncy placement animate moves; both fades are
                    // null, so cards appear and vanish at once.
                    item(key = "c-${idea.id}") {
                        CardWithActions(
                            actions, idea, "", state,
                            Modifier.animateItem(fadeInSpec = null, placementSpec = PadTheme.bouncy(), fadeOutSpec = null),
                        )
                    }
                }
                // This check is the reverse of the index == 3 check above, so the "ad-" key is
                // used only once, and LazyColumn rejects duplicate keys. With exactly three cards
                // index 3 is never reached, so the ad goes after the third card. With no cards the
                // ad is the only card-area item.
                if (ad != null && ads != null && cards.size <= 3) {
                    item(key = "ad-${ad.id}") { AdCard(ad, ads, Modifier.padding(horizontal = 6.dp)) }
                }
            }
        } else {
            val earlier = pad.cards
            LazyColumn(
                state = pad.listState,
                contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp + pad.bottomClear),
                modifier = modifier.fillMaxSize(),
            ) {
                // The query is blank here, so this header appears only for a whitespace-only query
                // such as "  ".
                if (query.isNotEmpty()) {
                    item(key = "h-new") { SectionTitle("New note  \uD83E\uDD2A") }
                }
                if (state.appearance.privateMode) {
                    item(key = "h-private") { SectionTitle("Private      😎", trailing = "shh") }
                }

                if (working != null) {
                    // workingOnLabel builds the title from threadWaitingFor, so "user" gives
                    // "Waiting for you".
                    item(key = "h-working") { SectionTitle(Activity.workingOnLabel(working)) }
                    // The "w-" prefix keeps this key apart from the "c-" key the same idea would
                    // get among the cards.
                    item(key = "w-${working.id}") {
                        // This card has no animateItem modifier, so it is not animated when it
                        // appears, moves or leaves.
                        CardWithActions(actions, working, "", state)
                    }
                }
                if (pinned.isNotEmpty()) {
                    item(key = "h-pinned") {
                        SectionTitle("Pinned", trailing = "${pinned.size}")
                    }
                    // The whole grid is a single lazy item, so its notes are laid out together
                    // rather than one item each.
                    item(key = "pinned") { PinnedGrid(actions, pinned) }
                }

                if (recent.isNotEmpty()) {
                    item(key = "h-recent") {
                        // The strip scrolls sideways; hint at it once there are more than two notes.
                        val more = if (recent.size > 2) "Swipe for more  ›" else null
                        SectionTitle("Recent", trailing = more)
                    }
                    // Recent holds no pinned note and never the edited one, so it repeats neither
                    // the Pinned grid nor the working card.
                    item(key = "recent") { NoteStrip(actions, recent, state) }
                }

                // The header needs at least one earlier card, but the ad below is still added on
                // its own when earlier is empty.
                if (earlier.isNotEmpty()) {
                    item(key = "h-all") {
                        // The trailing count covers every visible idea, not just the earlier
                        // cards.
                        SectionTitle(
                            if (recent.isEmpty()) "Your ideas" else "Earlier",
                            trailing = "${inView.size}",
                        )
                    }
                }

                // An ad slot goes in before the fourth card, or after the list when it is shorter.
                earlier.forEachIndexed { index, idea ->
                    if (ad != null && ads != null && index == 3) {
                        item(key = "ad-${ad.id}") { AdCard(ad, ads, Modifier.padding(horizontal = 6.dp)) }
                    }
                    item(key = "c-${idea.id}") {
                        CardWithActions(
                            actions, idea, "", state,
                            Modifier.animateItem(fadeInSpec = null, placementSpec = PadTheme.bouncy(), fadeOutSpec = null),
                        )
                    }
                }
                // Same rule as above: with four or more earlier cards the ad was already placed
                // before index 3, so it is not added again.
                if (ad != null && ads != null && earlier.size <= 3) {
                    item(key = "ad-${ad.id}") { AdCard(ad, ads, Modifier.padding(horizontal = 6.dp)) }
                }
            }
        }
    }
}
