/*
 * Serializable data for a create request; kind and visibility default to fixed strings.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; body and trigger must be present.
 */
@Serializable
internal data class CreateDto(
    val body: String,
    val kind: String = "idea",
    val visibility: String = "private",
    val trigger: TriggerDto,
    val images: List<String>? = null,
    val voiceNoteUrl: String? = null,
)
