package app.cybetra.api

import kotlinx.serialization.Serializable

/**
 * The idea's new visibility, "public" or "private".
 */
@Serializable
internal data class VisibilityDto(val visibility: String)
