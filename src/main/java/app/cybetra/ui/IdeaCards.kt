/*
 * Draws ideas as cards: a full-width list card, a fixed-size strip card and a sticky note whose
 * paper is picked from the idea's id. A shared text block and drag handle serve the strip card and
 * the note. Long-press and right-click run the same callback. Helpers bold search words in text,
 * map right clicks to a callback and turn the mouse wheel into sideways scrolling of a lazy list.
 */
package app.cybetra.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Idea
import app.cybetra.core.Recall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** An idea as a card: its row on the surface colour; [onRemove] runs on long-press and right-click. */
@Composable
fun IdeaCard(
    idea: Idea,
    query: String,
    isPending: Boolean,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The row is clipped to this shape so the surface colour follows the rounded corners; the
    // padding before the clip spaces cards apart.
    val shape = RoundedCornerShape(16.dp)
    IdeaRow(
        idea, query, isPending, onClick,
        modifier.padding(horizontal = 14.dp, vertical = 4.dp).clip(shape).background(PadTheme.colors.surface),
        onLongClick = onRemove,
    )
}

/** A small card of the sideways strip: headline and snippet, with a drag handle and a pin dot. */
@Composable
fun NoteCard(
    idea: Idea,
    showHandle: Boolean,
    mono: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    dragHandle: Modifier,
    pinRadius: Float,
    pinOwnRow: Boolean,
) {
    val c = PadTheme.colors
    // Fixed at 200 by 120dp; long-press and right-click both run onLongPress.
    Column(
        Modifier.padding(end = 10.dp).width(200.dp).height(120.dp).clip(RoundedCornerShape(16.dp))
            .background(c.surface).combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .onSecondaryClick(onLongPress).padding(12.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            // The dot appears only when pinOwnRow is set; the spacer keeps the handle at the right
            // end either way.
            if (pinOwnRow) PinDot(pinRadius)
            Spacer(Modifier.weight(1f))
            if (showHandle) Handle(dragHandle, c.muted)
        }
        NoteText(idea, mono, c.ink, c.muted, 3)
    }
}

/** A pinned idea as a square of sticky paper; the paper is picked by the idea's id. */
@Composable
fun StickyNote(
    idea: Idea,
    showHandle: Boolean,
    overrideWidth: Dp,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    dragHandle: Modifier,
    bodySize: Dp,
) {
    // abs comes after the modulo because hashCode can be negative: with hash -7 and 5 papers, -7 %
    // 5 is -2, giving paper 2; the same id always gets the same paper.
    val paper = STICKY_PAPERS[abs(idea.id.hashCode() % STICKY_PAPERS.size)]
    Box(
        Modifier.padding(6.dp).width(overrideWidth).height(bodySize).clip(RoundedCornerShape(3.dp, 3.dp, 14.dp, 3.dp))
            .background(paper.bg).combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .onSecondaryClick(onLongPress).padding(14.dp),
    ) {
        // Never monospace; the snippet uses the paper's ink at 70% alpha and may run to five
        // lines.
        NoteText(idea, false, paper.ink, paper.ink.copy(alpha = 0.7f), 5)
        // The handle sits in the top-end corner over the text.
        if (showHandle) Box(Modifier.align(Alignment.TopEnd)) { Handle(dragHandle, paper.ink.copy(alpha = 0.5f)) }
    }
}

@Composable
private fun NoteText(idea: Idea, mono: Boolean, ink: Color, muted: Color, lines: Int) {
    // mono applies to both the headline and the snippet.
    val family = if (mono) FontFamily.Monospace else FontFamily.Default
    Column {
        // The headline is capped at two lines; the snippet's limit comes from the caller.
        Text(idea.headline, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = family, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // An empty snippet adds no line at all.
        if (idea.snippet.isNotEmpty()) {
            Text(idea.snippet, color = muted, fontSize = 13.sp, fontFamily = family, maxLines = lines, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun Handle(dragHandle: Modifier, tint: Color) {
    // dragHandle carries the caller's drag gesture, with the 18dp size added after it.
    Icon(Icons.Outlined.DragIndicator, "Drag", dragHandle.size(18.dp), tint = tint)
}

@Composable
private fun PinDot(radius: Float) {
    // The diameter is twice the radius in dp; a radius of 4 gives an 8dp dot.
    Box(Modifier.padding(bottom = 6.dp).size((radius * 2).dp).clip(CircleShape).background(PadTheme.colors.accent))
}

/** A list section's heading, with an optional note at its end. */
@Composable
fun SectionTitle(title: String, trailing: String? = null) {
    val c = PadTheme.colors
    Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 18.dp, bottom = 8.dp)) {
        // weight(1f) lets the title fill the row and pushes the trailing note to the end.
        Text(title, Modifier.weight(1f), color = c.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        trailing?.let { Text(it, color = c.muted, fontSize = 13.sp) }
    }
}

/** [text] with each word of [query] (as search reads it) drawn bold in [color]. */
fun highlight(text: String, query: String, color: Color): AnnotatedString {
    val style = SpanStyle(color = color, fontWeight = FontWeight.SemiBold)
    // Matches are found in a lowercased copy, while styles go on the original text at the same
    // offsets.
    val lower = text.lowercase()
    return buildAnnotatedString {
        append(text)
        for (word in Recall.tokenize(query)) {
            var at = lower.indexOf(word)
            while (at >= 0) {
                // The end is clamped because lowercasing can change a string's length, which would
                // push offsets past the original text.
                addStyle(style, at, minOf(at + word.length, text.length))
                // The search resumes after each match, so overlaps are skipped: in "aaa", the word
                // "aa" styles only offsets 0 to 2.
                at = lower.indexOf(word, at + word.length)
            }
        }
    }
}

/** Runs [onClick] on a right click. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.onSecondaryClick(onClick: () -> Unit): Modifier =
    onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary), onClick = onClick)

/** Turns the mouse wheel's up and down into sideways scrolling of [state]. */
fun Modifier.wheelScrollsSideways(state: LazyListState, scope: CoroutineScope): Modifier = pointerInput(state) {
    // Loops for as long as the modifier stays attached; pointerInput restarts it when state
    // changes.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Sums the vertical scroll delta over every change in the event.
            val dy = event.changes.sumOf { it.scrollDelta.y.toDouble() }.toFloat()
            // Only scroll events with a nonzero vertical delta count; other pointer events pass
            // through untouched.
            if (event.type == PointerEventType.Scroll && dy != 0f) {
                // Consuming the changes keeps an outer vertical scroller from also moving.
                event.changes.forEach { it.consume() }
                // Each unit of wheel delta scrolls 60px, so a delta of 1 moves the list 60px
                // forward; each event gets its own launch in scope.
                scope.launch { state.scrollBy(dy * 60f) }
            }
        }
    }
}
