package app.cybetra.ui

/**
 * A colour palette: a light and a dark set of colours under one id and label.
 */
data class Palette(
    /** Stable id. */
    val id: String,
    val label: String,
    val light: PadColors,
    val dark: PadColors,
)
