/*
 * Carries a thread summary as a serializable value with defaults throughout.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, keys missing on decode become 0, null or false.
 */
@Serializable
internal data class ThreadBriefDto(
    val count: Int = 0,
    val label: String? = null,
    val unread: Boolean = false,
    val lastAt: String? = null,
    val waitingFor: String? = null,
)
