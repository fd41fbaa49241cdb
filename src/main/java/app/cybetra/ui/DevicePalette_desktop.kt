package app.cybetra.ui

import androidx.compose.runtime.Composable

/** The desktop has no device palette to offer. */
@Composable fun devicePalette(dark: Boolean): PadColors? = null
