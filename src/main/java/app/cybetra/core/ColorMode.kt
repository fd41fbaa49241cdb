/*
 * Enum of three color modes, System, Light and Dark, serializable through kotlinx.serialization.
 */
package app.cybetra.core

import kotlinx.serialization.Serializable

@Serializable
enum class ColorMode {
    System,
    Light,
    Dark,
}
