/*
 * Renders one tile in a strip of attachments. Image attachments show as a cropped preview filling
 * a 64dp rounded box, and other kinds show as a play icon with a short label. A small circular
 * close button sits in the top-end corner and passes the tile's attachment to onRemove. The class
 * holds the list, colours and callback once, and its invoke operator is called per index by a lazy
 * list.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import coil3.compose.AsyncImage

internal class AttachmentStripItem(
    private val items: List<Attachment>,
    private val colors: PadColors,
    private val onRemove: (Attachment) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or List.get throws.
        val attachment = items[index]
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.canvas),
            contentAlignment = Alignment.TopStart,
        ) {
            // Any kind other than Image falls to the icon-and-label branch.
            if (attachment.kind == MediaKind.Image) {
                AsyncImage(
                    model = mediaModel(attachment.path),
                    contentDescription = "Attached photo",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Column(
                    modifier = Modifier.matchParentSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.PlayArrow, null, tint = colors.accentText)
                    // Only Video gets "Video"; every other non-image kind is labelled "Voice".
                    Text(
                        if (attachment.kind == MediaKind.Video) "Video" else "Voice",
                        color = colors.muted,
                        fontSize = 11.sp,
                    )
                }
            }
            // Keying remember on both onRemove and attachment keeps one lambda across
            // recompositions. A different attachment at this index still gets a fresh lambda bound
            // to it, so removal never targets a stale item.
            val onRemoveAction: () -> Unit = remember(onRemove, attachment) { { onRemove(attachment) } }
            val removeSemantics: SemanticsPropertyReceiver.() -> Unit =
                remember(attachment) { { contentDescription = "Remove attachment" } }
            // This box is declared after the preview, so it draws on top of it. Its own TopEnd
            // alignment overrides the parent's TopStart.
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(colors.ink.copy(alpha = 0.72f))
                        .clickable(onClick = onRemoveAction)
                        .semantics(properties = removeSemantics),
            ) {
                // The description is null because the enclosing box's semantics already label the
                // button "Remove attachment".
                Icon(Icons.Filled.Close, null, modifier = Modifier.size(14.dp), tint = colors.canvas)
            }
        }
    }
}
