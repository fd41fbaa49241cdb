/*
 * Holds three appearance settings as one immutable, serializable value.
 */
package app.cybetra.core

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take the defaults below.
 */
@Serializable
data class Appearance(
    val mode: ColorMode = ColorMode.System,
    val palette: String = "official",
    val privateMode: Boolean = false,
)
