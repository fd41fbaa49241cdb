package app.cybetra.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * The idea's overflow menu: Pin, Share (or Copy) and Delete. Each item dismisses the
 * menu before running its action.
 */
@Composable
private fun ColumnScope.ideaMenuContent(
    pinned: Boolean,
    c: PadColors,
    device: DeviceKit,
    onPin: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    DropdownMenuItem(
        onClick = { onDismiss(); onPin() },
        text = { Text(ideaMenuPinLabel(pinned)) },
        leadingIcon = { ideaMenuPinIcon(c) },
    )
    // The same onShare callback runs whether the label reads Share or Copy.
    DropdownMenuItem(
        onClick = { onDismiss(); onShare() },
        text = { Text(if (device.canShare) "Share" else "Copy") },
        leadingIcon = {
            Icon(Icons.Filled.Share, null, tint = c.ink)
        },
    )
    DropdownMenuItem(
        onClick = { onDismiss(); onDelete() },
        text = { Text("Delete", color = c.danger) },
        leadingIcon = {
            Icon(Icons.Filled.Delete, null, tint = c.danger)
        },
    )
}

/** The toggle names its ACTION. */
@Composable
private fun ideaMenuPinLabel(pinned: Boolean): String =
    if (pinned) "Unpin" else "Pin"

@Composable
private fun ideaMenuPinIcon(c: PadColors): Unit =
    Icon(
        Icons.Filled.PushPin,
        null,
        tint = c.ink,
    )

// ── Header ──────────────────────────────────────────────────────────

@Composable
private fun headerSearchIcon(c: PadColors) {
    Icon(Icons.Filled.Search, "Search your pad", tint = c.muted)
}

/**
 * Full mode shows the account glyph, other modes the gear. The description names the
 * account's e-mail when there is one.
 */
@Composable
private fun headerSettingsIcon(mode: Mode, email: String, c: PadColors) {
    Icon(
        if (mode == Mode.Full) Icons.Filled.AccountCircle else Icons.Filled.Settings,
        if (email.isNotEmpty()) "Settings for $email" else "Settings",
        tint = c.muted,
    )
}

/**
 * The pad mark, drawn on a 40-unit grid scaled to the canvas width: an ink square at 90%
 * behind an accent square, with a canvas-coloured dot on top.
 */
private fun SemanticsPropertyReceiver.padMarkDescription() {
    contentDescription = ""
}

private fun DrawScope.padMarkDraw(c: PadColors) {
    // The grid is 40 units in both directions, but the unit comes from the width only, so the mark
    // fits only when the height is at least the width. For example, a width of 80 gives u = 2.
    val u = size.width / 40f
    // Drawn first so it sits behind the accent square. It spans x 6–40 and y 0–38.
    drawRoundRect(c.ink.copy(alpha = 0.9f), Offset(6f * u, 0f), Size(34f * u, 38f * u), CornerRadius(8f * u))
    // Spans x 0–34 and y 6–40, so together the two shapes fill the 40×40 grid.
    drawRoundRect(c.accent, Offset(0f, 6f * u), Size(34f * u, 34f * u), CornerRadius(8f * u))
    // The centre lies on the accent square's right edge, so the dot straddles both shapes.
    drawCircle(c.canvas, radius = 4f * u, center = Offset(34f * u, 12f * u))
}
