package app.cybetra.ui

import androidx.compose.ui.graphics.Color
import app.cybetra.core.Appearance
import app.cybetra.core.ColorMode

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

/** The lowest a floating card's opacity may go. */
internal const val BUBBLE_MIN_OPACITY: Float = 0.5f

/** The card's palette for the Appearance the user chose, with its translucency
 * folded into the panel fill. [opacity] is clamped between
 * [BUBBLE_MIN_OPACITY] and fully opaque. */
internal fun bubbleLook(appearance: Appearance, systemDark: Boolean, opacity: Float): BubbleLook {
    val dark = when (appearance.mode) {
        // System mode follows the caller's systemDark flag.
        ColorMode.System -> systemDark
        ColorMode.Light -> false
        ColorMode.Dark -> true
    }
    val palette = paletteFor(appearance.palette)
    val colors = if (dark) palette.dark else palette.light
    // Out-of-range values are pulled in, so 0.2 gives 0.5 and 1.4 gives 1.
    val alpha = opacity.coerceIn(BUBBLE_MIN_OPACITY, 1f)
    // Only the canvas fill takes this alpha; the other tones stay opaque, and the divider is ink
    // at a fixed 12%.
    return BubbleLook(
        box = colors.canvas.copy(alpha = alpha),
        raised = colors.surface,
        ink = colors.ink,
        muted = colors.muted,
        line = colors.ink.copy(alpha = 0.12f),
        accent = colors.accent,
        onAccent = colors.onAccent,
        live = Color(0xFFE5484D),
        dark = dark,
    )
}
