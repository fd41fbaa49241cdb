package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Idea
import app.cybetra.core.relativeTime
import app.cybetra.platform.nowMillis
import coil3.compose.AsyncImage

// A single idea row: its headline, optional snippet, first image, pin or time, and a pending marker.
@Composable
fun IdeaRow(
    idea: Idea,
    query: String = "",
    pending: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pinned: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    val c = PadTheme.colors
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Clip comes before background so the hover fill follows the rounded corners. Right-click is
    // wired only when there is a long-press action, and it runs that same action.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (hovered) c.surface else Color.Transparent)
            .hoverable(hover)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .then(if (onLongClick != null) Modifier.onSecondaryClick(onLongClick) else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight gives the text all width left over, so the thumbnail and trailing column keep
        // their natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = highlight(idea.headline, query, c.accentText),
                style = MaterialTheme.typography.bodyMedium,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
            )
            val preview = idea.snippet.ifEmpty {
                // The fallback label is used only when the snippet is empty and the idea has a
                // voice recording. It is skipped when the headline already reads "Voice note", so
                // the same words never appear twice.
                if (idea.voice != null && idea.headline != "Voice note") "Voice note" else ""
            }
            if (preview.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = highlight(preview, query, c.accentText),
                    fontSize = 14.sp,
                    color = c.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only the first image is shown. With no images, no thumbnail slot is laid out.
        idea.images.firstOrNull()?.let { img ->
            AsyncImage(
                model = mediaModel(img.url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.surface),
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            if (pinned) {
                Icon(
                    pinIcon, "Pinned", tint = c.accentText,
                    modifier = Modifier.size(14.dp),
                )
            } else {
                // The time is read during composition, so this label changes only when the row
                // recomposes.
                Text(
                    relativeTime(idea.createdAt, nowMillis()),
                    fontSize = 12.sp,
                    color = c.muted,
                )
            }
            // The pending marker sits below either the pin or the time.
            if (pending) {
                Spacer(Modifier.height(6.dp))
                SyncDot()
            }
        }
    }
}
