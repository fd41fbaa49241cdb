package app.cybetra.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Attachment
import app.cybetra.core.notes.NotesState

// Draws up to three ruled lines of shrinking width, skipping any that fall below the canvas.
private fun DrawScope.drawRuledLines(line: Color) {
    val gap = 28.dp.toPx()
    val top = 27.dp.toPx()
    // Each width is a fraction of the canvas width, so the lines shrink left to right as they go
    // down.
    val widths = listOf(0.92f, 0.78f, 0.55f)
    widths.forEachIndexed { i, w ->
        val y = top + gap * i
        // Lines sit at 27dp, 55dp and 83dp from the top, so a 70dp-tall canvas draws only the
        // first two and skips the third rather than clipping it.
        if (y < size.height) {
            drawLine(
                color = line,
                start = Offset(0f, y),
                end = Offset(size.width * w, y),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Lazy list keys must be unique, so no two attachments in one strip may share a path.
 */
private fun attachmentKey(attachment: Attachment): Any {
    return attachment.path
}

/**
 * A null content type puts every attachment row in one shared type for reuse.
 */
private fun LazyListScope.attachmentStripItems(
    items: List<Attachment>,
    c: PadColors,
    onRemove: (Attachment) -> Unit,
) = items(items.size, key = { attachmentKey(items[it]) }, contentType = { null }, itemContent = attachmentItem(items, c, onRemove))

private fun notesBannerState(state: State<NotesState>): NotesState {
    return state.value
}

private fun notesBannerPulse(pulse: State<Float>): Float {
    return pulse.value
}

@Composable
private fun toolButtonIcon(icon: ImageVector, label: String) {
    val muted = PadTheme.colors.muted
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(22.dp),
        tint = muted
    )
}


@Composable
private fun listeningDropIcon(c: PadColors) {
    Icon(Icons.Filled.Close, "Drop what was said", tint = c.muted)
}

@Composable
private fun listeningDoneIcon(c: PadColors) {
    Icon(Icons.Filled.Check, "Done speaking", tint = c.accentText)
}

private fun listeningPillLevel(level: State<Float>): Float {
    return level.value
}

private fun recordingSemantics(seconds: MutableIntState, semantics: SemanticsPropertyReceiver) {
    // The spoken count is the seconds value at the moment semantics are built.
    semantics.contentDescription = "Recording, ${recordingSeconds(seconds)} seconds"
}

@Composable
private fun recordingDiscardIcon(c: PadColors) {
    Icon(Icons.Filled.Close, "Discard recording", tint = c.muted)
}

@Composable
private fun recordingKeepIcon(c: PadColors) {
    Icon(Icons.Filled.Check, "Keep recording", tint = c.accentText)
}

private fun recordingSeconds(seconds: MutableIntState): Int {
    return seconds.intValue
}

private fun setRecordingSeconds(seconds: MutableIntState, value: Int) {
    seconds.intValue = value
}

private fun recordingPulse(pulse: State<Float>): Float {
    return pulse.value
}

private fun saveSemantics(saved: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = if (saved) "Saved" else "Save idea"
}

private fun saveScale(scale: State<Float>): Float {
    return scale.value
}

@Composable
private fun AnimatedVisibilityScope.statusLineText(text: String?, justSaved: Boolean, c: PadColors) {
    // A null text shows as an empty string, so the Text stays in the layout.
    val s = text.orEmpty()
    val sp = 13.sp
    // The line turns to the accent colour only while justSaved is true.
    val color = if (justSaved) c.accentText else c.muted
    Text(
        text = s,
        modifier = Modifier
            .padding(start = 26.dp, top = 8.dp)
        ,
        color = color,
        fontSize = sp,
    )
}

private fun ideaRowHovered(hovered: State<Boolean>): Boolean {
    return hovered.value
}

private fun syncDotSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Not synced yet"
}
