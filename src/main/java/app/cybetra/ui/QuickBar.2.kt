package app.cybetra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// In quick mode the list is capped in height; other modes leave it unbounded.
private fun listHeight(mode: Mode): Modifier =
    if (mode == Mode.Quick) Modifier.heightIn(max = 470.dp) else Modifier

/**
 * Loading state with two variants: offline shows only an explanatory message, otherwise a spinner
 * with a caption.
 */
@Composable
private fun LoadingPad(offline: Boolean) {
    // Both branches use the same muted text colour.
    val colors = PadTheme.colors
    // Top arrangement keeps the content pinned under the 36dp padding instead of centring it
    // vertically, so it stays put whatever height the parent gives.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (offline) {
            // No spinner while offline.
            Text(
                text = "Can't reach Cybetra yet. Your ideas will show up here as soon as it connects.",
                color = colors.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colors.accent,
                strokeWidth = 2.dp
            )
            // The 16dp gap keeps the caption from touching the 28dp indicator.
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Loading your ideas…",
                color = colors.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
