package app.cybetra.core.notes

/** A span of the transcript, with where it was said and its word stems. */
internal class Candidate(
    val index: Int,
    val kind: NoteKind,
    val text: String,
    val at: Double,
    val stems: List<String>,
    val bonus: Double,
)
