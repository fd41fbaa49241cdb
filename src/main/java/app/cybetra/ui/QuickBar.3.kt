package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EmptyPad() {
    val c = PadTheme.colors
    // In the note's modifier chain, rotate comes first so the shadow and clip tilt with it. Shadow
    // precedes clip so it is not cut off, and both share one shape so the outline follows the 14
    // dp bottom-end corner.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A tilted sample sticky note marks where the first idea will appear.
        Box(
            modifier = Modifier
                .rotate(-3f)
                .shadow(8.dp, RoundedCornerShape(3.dp, 3.dp, 14.dp, 3.dp))
                .clip(RoundedCornerShape(3.dp, 3.dp, 14.dp, 3.dp))
                .background(STICKY_PAPERS[0].bg)
                .padding(horizontal = 22.dp, vertical = 18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Ink and background both come from STICKY_PAPERS[0], keeping text and paper a matched
            // pair. This index needs at least one entry.
            Text("Your first idea goes here", color = STICKY_PAPERS[0].ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(20.dp))
        Text("Type it, snap it or say it — Enter saves.", color = c.muted, fontSize = 15.sp)
    }
}
