package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/** An inset pane: which corner it sits in and how big it is. */
@Serializable
data class Inset(
    val corner: Corner = Corner.BottomEnd,
    val size: Double = 0.30,
) {
    /**
     * Size is unchecked at construction; this pins it to MIN..MAX, so 0.9 becomes 0.50.
     */
    fun clamped(): Inset = copy(size = size.coerceIn(MIN, MAX))

    companion object {
        const val MIN = 0.20
        const val MAX = 0.50
    }
}
