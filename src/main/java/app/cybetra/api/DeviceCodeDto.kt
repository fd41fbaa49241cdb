/*
 * Wraps a single device code string for kotlinx serialization.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceCodeDto(val deviceCode: String)
