package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/**
 * Manifest for one Reaction recording: the screen, camera, sound and mic
 * streams, how far each stream is offset, the frame size, the start time
 * and the cut.
 */
@Serializable
data class ReactionTake(
    /** Directory of the take. */
    val dir: String,
    val screen: String,
    val camera: String?,
    val sound: String?,
    val screenLead: Long = 0L,
    val cameraLead: Long = 0L,
    val soundLead: Long = 0L,
    /** Optional separate mic track, offset by [micLead]. */
    val mic: String? = null,
    val micLead: Long = 0L,
    val width: Int,
    val height: Int,
    val startedAt: Long,
    val cut: Reaction,
) {
    /**
     * Source clip backing a segment: the segment's window shifted by
     * [lead], with the end exclusive.
     */
    fun clip(segment: Segment, lead: Long): LongRange =
        (segment.start + lead) until (segment.end + lead)
}
