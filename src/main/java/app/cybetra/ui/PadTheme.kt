package app.cybetra.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * The pad's theme: the current colours and the springs used for motion.
 */
object PadTheme {
    /**
     * Read from the nearest provided LocalPadColors, so it works only during composition and
     * follows whichever colours an ancestor supplies.
     */
    val colors: PadColors
        @Composable @ReadOnlyComposable get() = LocalPadColors.current

    /** A snappy settle, no wobble. */
    fun <T> snappy(): SpringSpec<T> =
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)

    /** A little overshoot. */
    fun <T> bouncy(): SpringSpec<T> =
        spring(dampingRatio = 0.62f, stiffness = Spring.StiffnessMediumLow)
}
