package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/**
 * A continuous stretch of the source tape where the camera looked in one
 * direction, with an optional [cut] flag.
 */
@Serializable
data class Segment(
    val start: Long,
    val end: Long,
    val focus: Focus,
    val cut: Boolean = false
) {
    /**
     * Never negative for segments built by ReactionTimeline, since they are only added when end >
     * start.
     */
    val length: Long get() = end - start
}
