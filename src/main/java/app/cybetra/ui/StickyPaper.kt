package app.cybetra.ui

import androidx.compose.ui.graphics.Color

/** Colours of a sticky-note paper: background, edge and ink. */
data class StickyPaper(val bg: Color, val edge: Color, val ink: Color)
