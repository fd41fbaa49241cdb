package app.cybetra.core.notes

import kotlinx.serialization.Serializable

/** A saved transcript line with its start and end times. */
@Serializable
internal data class SavedLine(
    val start: Double,
    val end: Double,
    val text: String,
)
