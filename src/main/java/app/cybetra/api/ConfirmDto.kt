/*
 * Carries one confirm string, serialized by kotlinx.serialization under the key "confirm".
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable internal data class ConfirmDto(val confirm: String)
