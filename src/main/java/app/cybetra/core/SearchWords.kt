package app.cybetra.core

/**
 * Word search on the server. Returns an empty list on failure.
 */
internal suspend fun Pad.searchWords(token: String, q: String): List<Idea> =
    runCatching { api.list(token, query = q, limit = 30) }.getOrDefault(emptyList())
