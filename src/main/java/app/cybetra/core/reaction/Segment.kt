package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/** Where the phone is currently pointed while a segment plays. */
@Serializable
enum class Focus {
    /** Camera pointed at a screen / the thing being reacted to. */
    Screen,

    /** Camera flipped to the front showing your face. */
    Face;

    /**
     * There are only two states, so applying other twice returns the original focus.
     */
    val other: Focus get() = if (this == Screen) Face else Screen
}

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
