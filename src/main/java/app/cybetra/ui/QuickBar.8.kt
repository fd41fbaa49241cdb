package app.cybetra.ui

import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.formatClock

/** Banner for the current note-taking session; shows nothing when there is no session and opens the notes on tap. */
@Composable
private fun NotesBanner(
    notes: Notes,
    onOpen: () -> Unit,
) {
    val c = PadTheme.colors
    val session by notes.session.collectAsState()
    // With no session the banner emits nothing, and the per-session state is only collected once a
    // session exists.
    val s = session ?: return
    val state by s.state.collectAsState()
    // Alpha goes from 1 to 0.3 over 800 ms and back, a 1.6 s cycle. It runs whenever a session is
    // shown, but is only read while listening.
    val pulse = rememberInfiniteTransition().animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
    )
    // Outer padding comes before clip so the margin sits outside the pill. Clickable comes after
    // clip so the ripple follows the rounded shape, and inner padding comes after it so the whole
    // pill is tappable.
    Row(
        Modifier
            .padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(c.accent.copy(alpha = 0.12f))
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val live = state.phase == NotesPhase.Listening
        // Status dot pulses while listening.
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (live) c.danger.copy(alpha = pulse.value) else c.accent),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            when {
                state.phase == NotesPhase.Error -> "Note taking stopped"
                state.phase == NotesPhase.Done -> "Your notes are ready to keep"
                state.live -> "Taking notes · ${formatClock(state.position)}"
                else -> "Making notes from ${state.name ?: "the recording"}"
            },
            Modifier.weight(1f),
            color = c.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // This is a label only, since the tap is handled by the whole row.
        Text("Open", color = c.accentText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** An icon button whose label is used as the icon's content description. */
@Composable
private fun ToolButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label)
    }
}
