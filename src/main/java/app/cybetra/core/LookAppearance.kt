package app.cybetra.core

/**
 * Looks up the appearance for a token. `null` on any failure.
 */
internal suspend fun Pad.lookAppearance(token: String): Appearance? =
    runCatching { api.appearance(token) }.getOrNull()
