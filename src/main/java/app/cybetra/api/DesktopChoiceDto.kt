/*
 * Holds one desktop choice for kotlinx serialization; agent and label may be omitted and take
 * defaults.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class DesktopChoiceDto(
    val deviceId: String,
    val name: String,
    val agent: String? = null,
    val label: String = "",
)
