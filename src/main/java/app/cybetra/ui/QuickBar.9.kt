package app.cybetra.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.DictationState

// A pill with a level-scaled dot, a status line and cancel and done buttons.
@Composable
private fun ListeningPill(
    s: DictationState,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    val c = PadTheme.colors
    // The 90ms tween smooths jumps between successive level readings.
    val level by animateFloatAsState(s.level, animationSpec = tween(90))
    // Held in a local so the null check below smart-casts it for destructuring.
    val download = s.download
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(c.canvas)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A dot that scales with the input level.
        Box(
            Modifier
                .size(10.dp)
                .scale(1f + level * 0.9f)
                .clip(CircleShape)
                .background(c.danger),
        )
        // Scale only draws larger, so the dot keeps its 10dp slot; at level 1 it reaches 19dp and
        // overlaps this spacer.
        Spacer(Modifier.width(10.dp))
        Text(
            when {
                // A running download outranks the phase, so its progress shows even while
                // finishing.
                download != null -> {
                    // 3 of 8 gives 37%, as integer division truncates; a total of 0 becomes 1,
                    // giving 0% with no division by zero.
                    val (done, total) = download
                    "Getting ready · ${(done * 100L / total.coerceAtLeast(1L))}%"
                }
                s.phase == DictationPhase.Finishing -> "Writing the last words…"
                else -> "Listening"
            },
            Modifier.weight(1f),
            color = c.ink,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onCancel) {
            Icon(Icons.Rounded.Close, "Discard, write nothing down", tint = c.inkQuiet)
        }
        // Done is disabled while finishing; Cancel stays enabled in every phase.
        IconButton(onClick = onDone, enabled = s.phase != DictationPhase.Finishing) {
            Icon(Icons.Rounded.Check, "Done — write down what was said", tint = c.ink)
        }
    }
}
