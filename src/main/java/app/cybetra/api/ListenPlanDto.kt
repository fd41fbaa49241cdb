/*
 * Serializable internal result with a required outcome; message and desktop choices default to
 * empty when omitted.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ListenPlanDto(
    val outcome: String,
    val message: String = "",
    val desktops: List<DesktopChoiceDto> = emptyList(),
)
