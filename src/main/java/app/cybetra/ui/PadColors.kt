package app.cybetra.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Every colour the pad draws with; [isDark] marks a dark palette. */
@Immutable
data class PadColors(
    val canvas: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val accentText: Color,
    val onAccent: Color,
    val danger: Color = Color(0xFFB42318),
    val isDark: Boolean = false,
)
