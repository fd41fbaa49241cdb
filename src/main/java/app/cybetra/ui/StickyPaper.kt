package app.cybetra.ui

import androidx.compose.ui.graphics.Color

/** Colours of a sticky-note paper: background, edge and ink. */
data class StickyPaper(val bg: Color, val edge: Color, val ink: Color)

/** The papers a sticky note is drawn on; an idea keeps the same one by its id. */
val STICKY_PAPERS = listOf(
    StickyPaper(bg = Color(0xFFFFF3B0), edge = Color(0xFFF2DF7A), ink = Color(0xFF3D3410)),
    StickyPaper(bg = Color(0xFFFFD9E1), edge = Color(0xFFF5B3C2), ink = Color(0xFF45202A)),
    StickyPaper(bg = Color(0xFFD4F1E4), edge = Color(0xFFA8DDC5), ink = Color(0xFF173B2C)),
    StickyPaper(bg = Color(0xFFD9E8FF), edge = Color(0xFFAFCBF5), ink = Color(0xFF1A2E4D)),
)
