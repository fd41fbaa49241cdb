/*
 * Module-internal serializable wrapper for one token string, converted by kotlinx.serialization.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable internal data class MintedDto(val token: String)
