/*
 * Gives placements as fractions of the frame, plus one pixel rectangle. The inset box is a square
 * whose size comes from Inset.clamped and whose corner comes from the settings. The of function
 * maps each Focus to a pair of Places. cameraCorner turns the camera fraction into pixels for a
 * given frame.
 */
package app.cybetra.core.reaction

object ReactionLayout {
    const val INSET = 0.3
    const val CAMERA = 0.3
    private const val MARGIN = 0.04

    val inset: Box get() = inset(Inset())

    /** Квадрат вставки в долях экрана: угол и размер берутся из настроек. */
    fun inset(inset: Inset): Box {
        val s = inset.clamped().size
        // A start corner sits MARGIN from the left edge; otherwise the right edge of the square
        // sits MARGIN from the right.
        val x = if (inset.corner.start) MARGIN else 1.0 - s - MARGIN
        val y = if (inset.corner.top) 0.10 else 1.0 - s - 0.10
        return Box(x, y, s, s)
    }

    fun of(focus: Focus, cameraInScreen: Boolean = true) = when (focus) {
        // Under Screen focus, the second place is None when cameraInScreen is true and Corner
        // otherwise.
        Focus.Screen -> Layout(Place.Full, if (cameraInScreen) Place.None else Place.Corner)
        Focus.Me -> Layout(Place.Corner, Place.Full)
        Focus.ScreenOnly -> Layout(Place.Full, Place.None)
        Focus.MeOnly -> Layout(Place.None, Place.Full)
    }

    /** Пиксельный прямоугольник зашитой камеры для кадра W×H (px). */
    fun cameraCorner(w: Int, h: Int): Triple<Int, Int, Int> {
        // The size is rounded down to an even number. For a 1080×1920 frame: drawW=324, pad=43,
        // giving (713, 1489, 324).
        val drawW = (minOf(w, h) * CAMERA).toInt().let { it / 2 * 2 }
        val pad = (minOf(w, h) * MARGIN).toInt()
        return Triple(w - drawW - pad, h - drawW - (pad * 2.5).toInt(), drawW)
    }
}
