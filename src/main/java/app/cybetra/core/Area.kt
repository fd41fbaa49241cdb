package app.cybetra.core

import kotlin.math.roundToInt

/**
 * A rectangular zone of the screen, in fractions of the image (0..1).
 *
 * Works like a crop tool: it can be moved as a whole, and the corners can be pulled.
 */
data class Area(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width get() = right - left
    val height get() = bottom - top

    /** True if the zone covers the whole screen. */
    val isWhole get() = left <= 0f && top <= 0f && right >= 1f && bottom >= 1f

    enum class Corner { TopLeft, TopRight, BottomLeft, BottomRight }

    /** Moves the whole rectangle, staying inside the screen. */
    fun moved(dx: Float, dy: Float): Area {
        // Width and height are reused, so clamping the origin to 1 - size keeps the far edge
        // inside 1.
        val l = (left + dx).coerceIn(0f, 1f - width)
        val t = (top + dy).coerceIn(0f, 1f - height)
        return Area(l, t, l + width, t + height)
    }

    /** Pulls one corner, keeping a minimum size and staying inside the screen. */
    fun resized(corner: Corner, dx: Float, dy: Float): Area = when (corner) {
        // Only the pulled corner's edges change; each stops MIN short of its opposite edge.
        Corner.TopLeft -> copy(
            left = (left + dx).coerceIn(0f, right - MIN),
            top = (top + dy).coerceIn(0f, bottom - MIN),
        )
        Corner.TopRight -> copy(
            right = (right + dx).coerceIn(left + MIN, 1f),
            top = (top + dy).coerceIn(0f, bottom - MIN),
        )
        Corner.BottomLeft -> copy(
            left = (left + dx).coerceIn(0f, right - MIN),
            bottom = (bottom + dy).coerceIn(top + MIN, 1f),
        )
        Corner.BottomRight -> copy(
            right = (right + dx).coerceIn(left + MIN, 1f),
            bottom = (bottom + dy).coerceIn(top + MIN, 1f),
        )
    }

    /**
     * Zone in integer pixels `[x, y, w, h]`, clamped to the picture and at least 1 px wide and high.
     */
    fun pixels(pictureWidth: Int, pictureHeight: Int): IntArray {
        // Picture dimensions must be at least 1, otherwise coerceIn gets an empty range and
        // throws.
        val x = (left * pictureWidth).roundToInt().coerceIn(0, pictureWidth - 1)
        val y = (top * pictureHeight).roundToInt().coerceIn(0, pictureHeight - 1)
        // Width is capped at what remains right of x: left 0.95 and width 0.1 on 100 px give x 95,
        // w 5.
        val w = (width * pictureWidth).roundToInt().coerceIn(1, pictureWidth - x)
        val h = (height * pictureHeight).roundToInt().coerceIn(1, pictureHeight - y)
        return intArrayOf(x, y, w, h)
    }

    companion object {
        val Whole = Area(0f, 0f, 1f, 1f)
        /** Initial zone. */
        val Start = Area(0.10f, 0.20f, 0.90f, 0.60f)

        const val MIN = 0.10f
    }
}
