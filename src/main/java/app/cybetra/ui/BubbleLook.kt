package app.cybetra.ui

import androidx.compose.ui.graphics.Color

/**
 * The tones a floating card needs, taken from the chosen theme.
 */
internal data class BubbleLook(
    val box: Color,
    val raised: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val onAccent: Color,
    val live: Color,
    val dark: Boolean,
)
