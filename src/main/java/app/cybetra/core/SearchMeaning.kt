package app.cybetra.core

/**
 * Semantic search on the server. Empty below 3 chars; a failure is "no results".
 */
internal suspend fun Pad.searchMeaning(q: String, token: String): List<Idea> {
    if (q.length < 3) return emptyList()
    // Capped at 8 results; any exception, including cancellation, gives an empty list.
    return runCatching { api.list(token, query = q, limit = 8, semantic = true) }.getOrDefault(emptyList())
}
