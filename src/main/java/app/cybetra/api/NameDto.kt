/*
 * Module-internal serializable wrapper for one name string, converted by kotlinx.serialization.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable internal data class NameDto(val name: String)
