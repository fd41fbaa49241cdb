package app.cybetra.api

import kotlinx.serialization.Serializable

/**
 * With no default value, decoding input that lacks the "confirm" field fails.
 */
@Serializable private data class ConfirmDto(val confirm: String)
