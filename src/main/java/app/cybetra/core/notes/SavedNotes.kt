/*
 * Serializable saved session made of SavedLine entries; name defaults to null, so it may be
 * absent.
 */
package app.cybetra.core.notes

import kotlinx.serialization.Serializable

@Serializable
internal data class SavedNotes(
    val startedAt: Long,
    val source: String,
    val name: String? = null,
    val lines: List<SavedLine>,
    val finished: Boolean,
)
