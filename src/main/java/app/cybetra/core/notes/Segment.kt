package app.cybetra.core.notes

/** One transcription chunk as it was heard. */
data class Segment(
    val start: Double,
    val end: Double,
    val text: String,
)
