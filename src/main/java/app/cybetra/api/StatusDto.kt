/*
 * Serializable holder for one required status string; decoding fails without it.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusDto(val status: String)
