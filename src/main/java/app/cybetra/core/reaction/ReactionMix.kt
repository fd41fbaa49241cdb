package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/**
 * Per-channel reaction mix.
 *
 * Each channel is a level between 0 and [MAX]; 1.0 is the default level.
 *
 * Serialized by field name: `voice` and `sound`.
 */
@Serializable
data class ReactionMix(
    /** Voice level: 0 = none, 1 = default, 2 = max. */
    val voice: Float = 1f,
    /** Sound level: 0 = off, 1 = default, 2 = max. */
    val sound: Float = 1f,
) {
    /** Returns a copy with both channels clamped to 0..[MAX]. */
    fun clamped() = copy(
        voice = voice.coerceIn(0f, MAX),
        sound = sound.coerceIn(0f, MAX),
    )

    /** "0%" … "200%" for slider readouts. */
    fun label(level: Float) = "${(level * 100).toInt()}%"

    companion object {
        /**
         * Upper bound for both channels; label(MAX) reads "200%", and label truncates toward zero,
         * so 1.999 reads "199%".
         */
        const val MAX = 2f
    }
}
