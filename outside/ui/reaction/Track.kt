package app.cybetra.ui.reaction

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector

import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.Place

/**
 * Sealed: a when over Track covers every case with Video and Audio, and a new subtype turns such
 * whens into compile errors.
 */
sealed interface Track {
    val label: String
    val icon: ImageVector

    /** A picture rail: one tile, its colour, and how to render/place a frame. */
    class Video(
        override val label: String,
        override val icon: ImageVector,
        val color: Color,
        val lead: Long,
        val thumb: (Long) -> ImageBitmap?,
        val place: (Focus) -> Place?,
        val placeLabel: (Focus) -> String,
    ) : Track

    /** An audio rail: the wave, its colour, its level and a mute toggle. */
    class Audio(
        override val label: String,
        override val icon: ImageVector,
        val color: Color,
        val lead: Long,
        val wave: (Long) -> Float,
        val level: Float,
        val onToggleMute: () -> Unit,
    ) : Track
}
