/*
 * Serializable wrapper for a single required text field named body.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class BodyDto(val body: String)
