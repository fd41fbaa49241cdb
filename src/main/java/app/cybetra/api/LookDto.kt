/*
 * Serializable look settings whose fields all default when absent, converted by toAppearance into
 * the core Appearance model.
 */
package app.cybetra.api

import app.cybetra.core.Appearance
import app.cybetra.core.ColorMode
import kotlinx.serialization.Serializable

@Serializable
internal data class LookDto(
    val brandTheme: String? = null,
    val appearance: String? = null,
    val privateMode: Boolean = false,
) {
    /**
     * Any appearance value other than "light" or "dark", including null, maps to ColorMode.System,
     * and a null brandTheme becomes the "official" palette.
     */
    fun toAppearance() = Appearance(
        mode = when (appearance) {
            "light" -> ColorMode.Light
            "dark" -> ColorMode.Dark
            else -> ColorMode.System
        },
        palette = brandTheme ?: "official",
        privateMode = privateMode,
    )
}
