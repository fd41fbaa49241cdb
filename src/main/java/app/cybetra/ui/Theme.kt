/*
 * Turns a user's Appearance into the colors and type scale the UI reads. It ships six built-in
 * palettes, each with a light and a dark PadColors set, and a lookup that falls back to the first
 * palette for an unknown id. CybetraTheme works out whether the UI is dark, picks the matching set
 * (from the device first when the device palette is chosen), and maps it onto a Material color
 * scheme. It then provides that same set through LocalPadColors and wraps the content in
 * MaterialTheme, so Material components and custom components read matching colors.
 */
package app.cybetra.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.cybetra.core.Appearance
import app.cybetra.core.ColorMode

/** A complete padColors set for one theme. */
data class PadColors(
    val canvas: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val hairline: Color,
    val accent: Color,
    val accentDeep: Color,
    val onAccent: Color,
    /** Reserved for destructive actions. */
    val danger: Color = Color(0xFFDC2626),
    /** Whether the canvas is dark. */
    val isDark: Boolean = false,
) {
    /** The accent as text (links, tappable ghost text). */
    val accentText: Color get() = accent

    /** Faint affordances: scrollbar thumbs, drag handles. */
    val faint: Color get() = hairline

    /** Secondary ink, for header icons. */
    val ink2: Color get() = muted

    /** Quiet ink, for controls that should not draw the eye. */
    val inkQuiet: Color get() = muted

    /** A light wash of the accent. */
    val accentSoft: Color get() = accent.copy(alpha = 0.16f)

    /** The paper the pad is drawn on. */
    val paper: Color get() = canvas
}

/**
 * The danger color for every dark set in Palettes. Each light set leaves danger out and so keeps
 * the PadColors default.
 */
private val darkDanger = Color(0xFFF97066)

/** The built-in palettes; the first one is the fallback. */
val Palettes = listOf(
    Palette(
        id = "official",
        label = "Official",
        light = PadColors(
            canvas = Color(0xFFFEFEFE), surface = Color(0xFFF2F4F7),
            ink = Color(0xFF313644), muted = Color(0xFF5F6675),
            hairline = Color(0xFFE2E6EB), accent = Color(0xFF06B6D4),
            accentDeep = Color(0xFF0E7490),
            onAccent = Color(0xFF0B1F26),
        ),
        dark = PadColors(
            canvas = Color(0xFF13161C), surface = Color(0xFF1D212A),
            ink = Color(0xFFECEEF2), muted = Color(0xFF9AA1AE),
            hairline = Color(0xFF2B303B), accent = Color(0xFF22D3EE),
            accentDeep = Color(0xFF67E8F9),
            onAccent = Color(0xFF06222A), danger = darkDanger, isDark = true,
        ),
    ),
    Palette(
        id = "cayenne",
        label = "Cayenne",
        light = PadColors(
            canvas = Color(0xFFFDFDFC), surface = Color(0xFFF3F4F5),
            ink = Color(0xFF00376F), muted = Color(0xFF55657A),
            hairline = Color(0xFFDDE2E6), accent = Color(0xFFEC5401),
            accentDeep = Color(0xFFB13F00),
            onAccent = Color(0xFFFFFFFF),
        ),
        dark = PadColors(
            canvas = Color(0xFF0D1520), surface = Color(0xFF17212E),
            ink = Color(0xFFEEF2F6), muted = Color(0xFF9FAAB8),
            hairline = Color(0xFF26313F), accent = Color(0xFFFF7A33),
            accentDeep = Color(0xFFFF9A5C),
            onAccent = Color(0xFF1C0B00), danger = darkDanger, isDark = true,
        ),
    ),
    Palette(
        id = "navy",
        label = "Navy",
        light = PadColors(
            canvas = Color(0xFFFDFDFC), surface = Color(0xFFF2F4F6),
            ink = Color(0xFF00376F), muted = Color(0xFF55657A),
            hairline = Color(0xFFDDE2E6), accent = Color(0xFF00376F),
            accentDeep = Color(0xFF00376F),
            onAccent = Color(0xFFFFFFFF),
        ),
        dark = PadColors(
            canvas = Color(0xFF0B1420), surface = Color(0xFF142030),
            ink = Color(0xFFEEF2F6), muted = Color(0xFF9FAAB8),
            hairline = Color(0xFF243246), accent = Color(0xFF8DB8EC),
            accentDeep = Color(0xFFA9CBF2),
            onAccent = Color(0xFF00182F), danger = darkDanger, isDark = true,
        ),
    ),
    Palette(
        id = "alabaster",
        label = "Alabaster",
        light = PadColors(
            canvas = Color(0xFFFDFDFC), surface = Color(0xFFF4F6F7),
            ink = Color(0xFF00376F), muted = Color(0xFF55657A),
            hairline = Color(0xFFDDE2E6), accent = Color(0xFFD8DEE0),
            accentDeep = Color(0xFF00376F),
            onAccent = Color(0xFF00376F),
        ),
        dark = PadColors(
            canvas = Color(0xFF111619), surface = Color(0xFF1B2226),
            ink = Color(0xFFEEF2F6), muted = Color(0xFF9FAAB8),
            hairline = Color(0xFF29323A), accent = Color(0xFF3A4652),
            accentDeep = Color(0xFFC3CED6),
            onAccent = Color(0xFFEEF2F6), danger = darkDanger, isDark = true,
        ),
    ),
    Palette(
        id = "paper",
        label = "White",
        light = PadColors(
            canvas = Color(0xFFF7F7F7), surface = Color(0xFFFFFFFF),
            ink = Color(0xFF00376F), muted = Color(0xFF55657A),
            hairline = Color(0xFFE3E6E9), accent = Color(0xFF00376F),
            accentDeep = Color(0xFF00376F),
            onAccent = Color(0xFFFFFFFF),
        ),
        dark = PadColors(
            canvas = Color(0xFF101114), surface = Color(0xFF1A1B1F),
            ink = Color(0xFFF2F3F5), muted = Color(0xFFA0A4AB),
            hairline = Color(0xFF2A2C31), accent = Color(0xFFF2F3F5),
            accentDeep = Color(0xFFF2F3F5),
            onAccent = Color(0xFF101114), danger = darkDanger, isDark = true,
        ),
    ),
    Palette(
        id = "snow",
        label = "Snow",
        light = PadColors(
            canvas = Color(0xFFFDFDFC), surface = Color(0xFFF1F3F4),
            ink = Color(0xFF00376F), muted = Color(0xFF55657A),
            hairline = Color(0xFFDDE2E6), accent = Color(0xFFE6EAEC),
            accentDeep = Color(0xFF00376F),
            onAccent = Color(0xFF00376F),
        ),
        dark = PadColors(
            canvas = Color(0xFF0F1316), surface = Color(0xFF192024),
            ink = Color(0xFFEEF2F6), muted = Color(0xFF9FAAB8),
            hairline = Color(0xFF273036), accent = Color(0xFF2E383F),
            accentDeep = Color(0xFFC3CED6),
            onAccent = Color(0xFFEEF2F6), danger = darkDanger, isDark = true,
        ),
    ),
)

/** A named theme with a light and a dark color set. */
data class Palette(
    val id: String,
    val label: String,
    val light: PadColors,
    val dark: PadColors,
)

/** Palette id whose colors are derived from the device. */
const val DEVICE_PALETTE = "device"

/**
 * Finds a palette by exact id; if two entries shared an id, firstOrNull would return the earlier
 * one. An id with no match falls back to Palettes.first(), which is "official". For example,
 * paletteFor("device") finds no entry with that id and returns Official, and that is the palette
 * CybetraTheme uses when devicePalette(dark) returns null.
 */
fun paletteFor(id: String): Palette =
    Palettes.firstOrNull { it.id == id } ?: Palettes.first()

/** The semantic set the UI reads; components never touch a palette directly. */
val LocalPadColors = staticCompositionLocalOf { Palettes.first().light }

/** Applies the appearance's palette to Material and to [LocalPadColors]. */
@Composable
fun CybetraTheme(
    appearance: Appearance = Appearance(),
    content: @Composable () -> Unit,
) {
    // Resolves the mode to one dark flag. Every later choice reads this flag: the device set, the
    // light or dark column, and the Material scheme builder.
    val dark = when (appearance.mode) {
        // Read during composition, so System mode follows the device's own dark setting rather
        // than a value stored in Appearance.
        ColorMode.System -> isSystemInDarkTheme()
        // Light forces the light column and lightColorScheme even on a device in dark mode.
        ColorMode.Light -> false
        // Dark forces the dark column and darkColorScheme even on a device in light mode.
        ColorMode.Dark -> true
    }
    // "Device" derives the set from the device; every other entry ships both
    // columns, which also serve as the fallback when the device gives none.
    val c = (if (appearance.palette == DEVICE_PALETTE) devicePalette(dark) else null)
        ?: paletteFor(appearance.palette).let { if (dark) it.dark else it.light }
    // Maps the chosen set onto Material roles. Both background and surface get canvas, while
    // PadColors.surface goes to surfaceVariant and outline comes from faint, which returns
    // hairline. Roles not named here keep the defaults of the scheme builder. The two branches
    // differ only in the builder and the inversePrimary argument, and accentText returns accent,
    // so that argument has the same value in both. The mode must match the builder because each
    // builder fills in its unnamed roles with defaults for its own mode.
    val scheme = if (dark) darkColorScheme(
        primary = c.accent, onPrimary = c.onAccent,
        inversePrimary = c.accentText,
        background = c.canvas, surface = c.canvas,
        onSurface = c.ink, onBackground = c.ink,
        surfaceVariant = c.surface,
        error = c.danger,
        inverseSurface = c.ink, inverseOnSurface = c.canvas,
        outline = c.faint,
    ) else lightColorScheme(
        primary = c.accent, onPrimary = c.onAccent,
        inversePrimary = c.accent,
        background = c.canvas, surface = c.canvas,
        onSurface = c.ink, onBackground = c.ink,
        surfaceVariant = c.surface,
        error = c.danger,
        inverseSurface = c.ink, inverseOnSurface = c.canvas,
        outline = c.faint,
    )
    // Type scale shared by both modes. Any Material style not set here, such as bodySmall or
    // headlineMedium, keeps the Typography default. Negative letterSpacing tightens the larger
    // display and title sizes, and labelMedium instead gets wider spacing.
    val type = Typography(
        displaySmall = TextStyle(
            fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.6).sp, lineHeight = 36.sp,
        ),
        titleLarge = TextStyle(
            fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.3).sp, lineHeight = 28.sp,
        ),
        titleMedium = TextStyle(
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
        ),
        bodyLarge = TextStyle(fontSize = 17.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
        labelMedium = TextStyle(
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        ),
    )
    // Provides c outside MaterialTheme, so content sees the same set through LocalPadColors as the
    // one used to build scheme. The local is static, so a new c recomposes the whole subtree
    // instead of only the readers. Content composed outside any CybetraTheme falls back to the
    // local's default, the first palette's light set.
    CompositionLocalProvider(LocalPadColors provides c) {
        // Hands content the scheme and type built above, so Material components inside it draw
        // from the same set that LocalPadColors provides.
        MaterialTheme(colorScheme = scheme, typography = type, content = content)
    }
}
