/*
 * Builds the Activity screen from the pad state's in-view ideas. Activity.workingOn picks the idea
 * an agent is on at the current time, and that idea goes first. Every other idea with a thread
 * timestamp follows, sorted newest thread first. Both come from state and the clock on each
 * composition, so nothing is cached between recompositions. Cards open through OpenIdea, and both
 * the system back action and the arrow call onBack.
 */
package app.cybetra.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Activity
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.platform.PlatformBackHandler
import app.cybetra.platform.nowMillis

/** The ideas agents work on: the one being worked on now, then every idea with a thread, newest first. */
@Composable
fun ActivityScreen(pad: Pad, state: PadState, onOpen: (Idea) -> Unit, onBack: () -> Unit) {
    val c = PadTheme.colors
    // Enabled unconditionally, so system back on this screen always goes through onBack.
    PlatformBackHandler(true, onBack)
    val working = Activity.workingOn(state.inView, nowMillis())
    // The working idea is dropped by id so it never shows twice, and ideas whose threadLastAt is
    // null are left out; threads last active at 5, 9 and 7 list as 9, 7, 5.
    val threads = state.inView.filter { it.threadLastAt != null && it.id != working?.id }.sortedByDescending { it.threadLastAt }
    Column(Modifier.fillMaxSize()) {
        LocalWindowDragArea.current {
            Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.ink) }
                Text("Activity", color = c.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Shown only when both sections are empty; the LazyColumn below is still composed, just
        // with no items.
        if (working == null && threads.isEmpty()) {
            Text("No agent work yet. Ask now, in More, has an agent on your computer listen.", color = c.muted, fontSize = 15.sp, modifier = Modifier.padding(24.dp))
        }
        // weight(1f) gives the list all height left under the top bar and the empty note.
        LazyColumn(Modifier.weight(1f)) {
            working?.let { idea ->
                item { SectionTitle(Activity.workingOnLabel(idea)) }
                // An empty query highlights nothing and a null onRemove passes no remove action;
                // the pending flag comes from state.pendingIds.
                item { IdeaCard(idea, "", idea.id in state.pendingIds, OpenIdea(onOpen, idea), null) }
            }
            // The badge counts over all in-view ideas, not just the listed threads; a count of 0
            // shows no note, and 3 shows "3 new".
            if (threads.isNotEmpty()) item { SectionTitle("Threads", Activity.badge(state.inView).takeIf { it > 0 }?.let { "$it new" }) }
            // Keyed by idea id, so a row keeps its composition when a newer thread moves it up the
            // list.
            items(threads, key = { it.id }) { idea -> IdeaCard(idea, "", idea.id in state.pendingIds, OpenIdea(onOpen, idea), null) }
        }
    }
}

/** Opens the captured idea through the given callback. */
internal class OpenIdea(private val onOpen: (Idea) -> Unit, private val idea: Idea) : () -> Unit {
    /**
     * Every call opens the idea captured at construction.
     */
    override fun invoke() = onOpen(idea)
}
