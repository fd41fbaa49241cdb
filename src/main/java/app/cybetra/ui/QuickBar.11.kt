package app.cybetra.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.cybetra.core.PadState
import app.cybetra.core.SyncState

/**
 * The round save button. A faint ink ring is added when the accent is very light, so
 * the button stays visible. Springs slightly larger while saved, and shows a check
 * once it is saved and no longer enabled.
 */
@Composable
private fun SaveButton(
    enabled: Boolean,
    saved: Boolean,
    onClick: () -> Unit,
) {
    val c = PadTheme.colors
    val scale by animateFloatAsState(
        targetValue = if (saved) 1.12f else 1f,
        animationSpec = PadTheme.bouncy(),
    )
    // Order matters: clip comes before background and clickable, so the fill and the touch ripple
    // stay circular, and scale first grows all of it together.
    val circle = Modifier
        .scale(scale)
        .size(46.dp)
        .clip(CircleShape)
        .background(if (enabled || saved) c.accent else c.faint)
        // A very light accent has little contrast with the background; outline it.
        .then(
            if (c.accent.luminance() > 0.8f) Modifier.border(1.dp, c.ink.copy(alpha = 0.15f), CircleShape)
            else Modifier,
        )
        .clickable(enabled = enabled, onClick = onClick)

    Box(
        modifier = circle.semantics {
            // The Box carries the label, so the Icon's description stays null and the button is
            // announced only once.
            contentDescription = if (saved) "Saved" else "Save"
            role = Role.Button
        },
        contentAlignment = Alignment.Center,
    ) {
        // The check shows only once saved and disabled; a saved but still enabled button keeps the
        // send icon.
        Icon(
            imageVector = if (saved && !enabled) Icons.Filled.Check else Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (enabled || saved) c.onAccent else c.muted,
        )
    }
}

/**
 * Rec. 709 weights on the stored channel values, with no linearization; they sum to 1, so sRGB
 * colors give 0 to 1. Pure white gives 1.0 and pure yellow 0.93, both above the 0.8 ring
 * threshold; pure green gives 0.72, so it gets no ring.
 */
private fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue

/**
 * The line under the controls: a small dot and a short note about saving and sync.
 */
@Composable
private fun StatusLine(state: PadState, justSaved: Boolean) {
    val c = PadTheme.colors
    val waiting = state.pendingIds.size

    // The offline save case must come before plain "Saved" or it would never match. Offline with
    // nothing waiting gives null and hides the line.
    val text = when {
        justSaved && state.sync == SyncState.Offline -> "Saved on this device · syncs when you're back online"
        justSaved -> "Saved"
        state.sync == SyncState.Offline && waiting > 0 -> "Offline · $waiting waiting to sync"
        else -> null
    }

    AnimatedVisibility(visible = text != null, enter = fadeIn(), exit = fadeOut()) {
        val tone = if (justSaved) c.accent else c.ink
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).background(tone, CircleShape))
            Spacer(Modifier.width(8.dp))
            // During the fade-out, text is already null but the content is still drawn, so fall
            // back to empty.
            Text(
                text.orEmpty(),
                style = MaterialTheme.typography.labelMedium,
                color = tone,
                fontWeight = if (justSaved) FontWeight. SemiBold else FontWeight.Normal,
            )
        }
    }
}

@Composable
fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = PadTheme.colors.muted,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
    )
}
