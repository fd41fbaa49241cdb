package app.cybetra.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Overflow menu for a single idea
@Composable
fun IdeaMenu(
    expanded: Boolean,
    pinned: Boolean,
    onDismiss: () -> Unit,
    onPin: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = PadTheme.colors
    val device = LocalDevice.current
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Each item closes the menu before running its action.
        DropdownMenuItem(
            text = { Text(if (pinned) "Unpin" else "Pin", color = c.ink) },
            onClick = { onDismiss(); onPin() },
        )
        DropdownMenuItem(
            text = { Text("Share", color = c.ink) },
            onClick = { onDismiss(); onShare() },
        )
        DropdownMenuItem(
            text = { Text("Delete", color = c.ink) },
            onClick = { onDismiss(); onDelete() },
        )
    }
}

@Composable
private fun Header(
    mode: Mode,
    email: String?,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    showActions: Boolean,
) {
    val c = PadTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, end = 6.dp, top = if (mode == Mode.Full) 6.dp else 4.dp, bottom = 6.dp),
    ) {
        PadMark()
        Spacer(Modifier.width(8.dp))
        Text(
            "Cybetra",
            color = c.ink, fontSize = if (mode == Mode.Full) 17.sp else 14.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        if (showActions) {
            IconButton(onClick = onSearch) {
                Icon(Icons.Outlined.Search, "Search", tint = c.ink2)
            }
            if (mode == Mode.Quick) {
                IconButton(onClick = onSettings) {
                    // avatar initial — opens settings
                    Surface(shape = RoundedCornerShape(99.dp), color = c.accentSoft) {
                        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                            // A null or empty email falls back to "A".
                            Text(
                                (email?.firstOrNull()?.uppercase() ?: "A"),
                                color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

// The little "folded pad" glyph
@Composable
fun PadMark(size: Int = 18) {
    val c = PadTheme.colors
    Canvas(Modifier.size(size.dp).semantics { contentDescription = "pad" }) {
        val p = androidx.compose.ui.graphics.Path().apply {
            // The outline clips the top-right corner by a quarter of each side and has a notch on
            // the left edge. At 18dp the corner cut starts at 13.5dp across.
            moveTo(0f, 0f); lineTo(this@Canvas.size.width * 0.75f, 0f); lineTo(this@Canvas.size.width, this@Canvas.size.height * 0.25f)
            lineTo(this@Canvas.size.width, this@Canvas.size.height); lineTo(0f, this@Canvas.size.height)
            lineTo(this@Canvas.size.width * 0.25f, this@Canvas.size.height * 0.75f); lineTo(this@Canvas.size.width * 0.25f, this@Canvas.size.height * 0.25f)
            close()
        }
        drawPath(p, color = c.ink)
        // The paper-coloured stroke is drawn after the fill so a 1px edge stays visible on top of
        // it.
        drawPath(p, color = c.paper, style = Stroke(width = 1f))
    }
}

// subtle ruled lines
@Composable
private fun RuledLines(modifier: Modifier) {
    val line = PadTheme.colors.faint
    Canvas(modifier) {
        // Lines start at the top edge and repeat every 22dp. For a 100dp height they fall at 0,
        // 22, 44, 66 and 88dp.
        var y = 0f
        while (y < size.height) {
            drawLine(line, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
            y += 22.dp.toPx()
        }
    }
}
