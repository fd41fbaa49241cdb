/*
 * Renders a vertical timeline of agent work items. AgentWork draws a header with the item count,
 * then passes each Markdown.Work to WorkItem along with whether it is the first or last entry.
 * WorkItem pairs a rail column (a connector line and a status-coloured node) with a card. Each
 * card keeps its own open/closed state and switches between a two-line summary and the rendered
 * Markdown blocks. workTone maps status strings to colours, and AgentAvatar builds up to two
 * initials from the agent name.
 */
package app.cybetra.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.Markdown

// The "Agent work" timeline: one story card per piece of agent work,
// newest first; a rail ties them together; the agent comes through a
// little avatar; tapping a card opens the full rendered report.

/** Timeline of completed agent work on the Pad. `work` is newest-first. */
@Composable
fun AgentWork(work: List<Markdown.Work>, modifier: Modifier = Modifier) {
    val c = PadTheme.colors
    Column(modifier = modifier.fillMaxWidth()) {
        // Timeline header: "Agent work" + count + what the rail is.
        Row(
            modifier = Modifier.padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Marking this text as a heading lets screen readers jump to the timeline by heading
            // navigation.
            Text("Agent work", color = c.ink, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() })
            Spacer(Modifier.width(8.dp))
            // The badge counts every item in the list, so an empty list shows "0" with no cards
            // below it.
            Text(work.size.toString(), color = c.accentText, fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(c.accent.copy(alpha = 0.16f))
                    .padding(horizontal = 8.dp, vertical = 2.dp))
        }
        Text("What your agents did here, newest first.",
            color = c.muted, fontSize = 13.sp,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp, bottom = 12.dp))

        // The first item, which is the newest, gets a filled node and a tinted border, and the
        // last item draws no connector, so the rail stops at its node. In a one-item list both
        // flags are true.
        work.forEachIndexed { i, w ->
            WorkItem(w, first = i == 0, last = i == work.lastIndex)
        }
    }
}

@Composable
private fun WorkItem(w: Markdown.Work, first: Boolean, last: Boolean) {
    val c = PadTheme.colors
    val tone = workTone(w.status, c)
    // The state is keyed on w, so when a different Work (by equality) lands at this position, the
    // card starts closed instead of inheriting the old open state.
    var open by remember(w) { mutableStateOf(false) }
    val isDark = c.isDark

    // The Min intrinsic height gives the rail's fillMaxHeight a bounded height equal to the
    // card's. This lets the connector run the full height of the card down to the next node.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top) {
        // Metro rail: a status-toned node for each card.
        Box(modifier = Modifier.width(28.dp).fillMaxHeight(),
            contentAlignment = Alignment.TopCenter) {
            if (!last) {
                // The connector starts at 22dp, inside the node that spans 18dp to 30dp. The node
                // is declared after it, so the node paints over the line's top.
                Box(modifier = Modifier.padding(top = 22.dp).width(2.dp)
                    .fillMaxHeight().background(c.faint))
            }
            // Only the newest node is filled with the tone; the others are filled with the canvas
            // colour, which leaves a hollow ring in the status colour.
            Box(modifier = Modifier.padding(top = 18.dp).size(12.dp)
                .clip(CircleShape)
                .background(if (first) tone else c.canvas)
                .border(2.dp, tone, CircleShape))
        }

        // The story card; tapping toggles the full report.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = 12.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(if (isDark) c.surface else Color.White)
                .border(1.dp, if (first) tone.copy(alpha = 0.35f) else c.faint,
                    RoundedCornerShape(20.dp))
                .clickable { open = !open }
                .semantics {
                    // The Button role and the open/closed state description let accessibility
                    // services announce the card as a toggle and report its current state.
                    role = Role.Button
                    stateDescription = if (open) "Report open" else "Report closed"
                }
                .animateContentSize()
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AgentAvatar(w.agent)
                Spacer(Modifier.width(8.dp))
                // A blank agent name is shown as "Agent". AgentAvatar applies its own fallback
                // independently.
                Text(w.agent.ifBlank { "Agent" }, color = c.ink,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                Text(w.label, color = tone, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(tone.copy(alpha = 0.12f))
                        .padding(horizontal = 9.dp, vertical = 3.dp))
            }
            if (w.title.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(w.title, color = c.ink, fontSize = 17.sp,
                    lineHeight = 23.sp, fontWeight = FontWeight.SemiBold)
            }
            // Summary shows collapsed; the full rendered report on open.
            if (!open && w.summary.isNotBlank()) {
                // The summary shows only while the card is collapsed and the summary is non-blank,
                // and it is cut to two lines with an ellipsis.
                Spacer(Modifier.height(4.dp))
                Text(w.summary, color = c.muted, fontSize = 14.sp,
                    lineHeight = 20.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            AnimatedVisibility(visible = open) {
                // When a title is shown above, the first block is dropped so the expanded body
                // starts after it. With a blank title, all blocks render.
                val body = w.blocks.drop(if (w.title.isNotBlank()) 1 else 0)
                MarkdownBlocks(body, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(Modifier.height(10.dp))
            Text(if (open) "Show less" else "Read the full report",
                color = c.accentText, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Small initials avatar for the agent. */
@Composable
fun AgentAvatar(agent: String, size: Int = 26) {
    val c = PadTheme.colors
    // Splits on runs of whitespace, dots, underscores or hyphens, then drops empty pieces left by
    // leading separators. For example, "ci.bot-runner" gives ci, bot, runner, and the first two
    // make "CB". A blank name becomes "agent", giving "A".
    val initials = agent.ifBlank { "agent" }
        .split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
        .take(2).joinToString("") { it.first().toString().uppercase() }
    Box(modifier = Modifier.size(size.dp).clip(CircleShape)
        .background(c.accent.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center) {
        // A name made only of separators, such as "--", leaves no pieces, so the fallback "A" is
        // shown. The font scales with size; at the default 26 it is 10.92sp.
        Text(initials.ifEmpty { "A" }, color = c.accentText,
            fontSize = (size * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/** Status -> the tone used for the rail node and status label. */
fun workTone(status: String, c: PadColors): Color = when (status) {
    "verified", "built" -> Color(0xFF16A34A)
    "failed", "blocked" -> c.danger
    "researched" -> c.accentText
    else -> c.muted
}
