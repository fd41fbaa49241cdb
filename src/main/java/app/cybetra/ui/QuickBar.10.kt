package app.cybetra.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// A pill with a pulsing dot, a running m:ss timer and cancel and stop buttons.
@Composable
private fun RecordingPill(
    onCancel: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier,
) {
    val c = PadTheme.colors
    // The count lives only in composition, so it starts at 0 each time the pill appears and is
    // lost when the pill leaves.
    var seconds by remember { mutableIntStateOf(0) }
    // Counts up once per second while the pill is shown.
    LaunchedEffect(Unit) {
        while (true) {
            // The first tick lands one full second after the pill appears, so the timer reads 0:00
            // for that second.
            delay(1000L)
            seconds = seconds + 1
        }
    }
    // The dot's alpha fades from 1 to 0.35 over 700 ms and back, so one full pulse takes 1.4 s.
    val pulse by rememberInfiniteTransition().animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
    )
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(c.canvas)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(c.danger.copy(alpha = pulse))
        )
        Spacer(Modifier.width(10.dp))
        // Minutes are not capped: 75 s shows "1:15", 5 s shows "0:05", 3600 s shows "60:00".
        // Screen readers get the raw count, such as "75 seconds", instead.
        Text(
            text = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",
            modifier = Modifier
                .weight(1f)
                .semantics { stateDescription = "$seconds seconds" },
            color = c.ink,
            fontWeight = FontWeight.Medium,
        )
        IconButton(onClick = onCancel) {
            Icon(Icons.Rounded.Close, contentDescription = "Cancel recording", tint = c.ink)
        }
        IconButton(onClick = onStop) {
            Icon(Icons.Rounded.Stop, contentDescription = "Stop recording", tint = c.danger)
        }
    }
}
