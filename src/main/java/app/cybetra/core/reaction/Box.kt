package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/** x, y is the top-left corner. */
@Serializable
data class Box(val x: Double, val y: Double, val w: Double, val h: Double) {
    /**
     * With x 10 and w 4 the centre is 12, halfway across.
     */
    val centerX: Double get() = x + w / 2
    val centerY: Double get() = y + h / 2
}
