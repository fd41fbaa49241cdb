/*
 * Serializable report: reason is required, and note defaults to null when absent.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ReportDto(
    val reason: String,
    val note: String? = null,
)
