package app.cybetra.core

/** The server search's two result lists: `words` and `meaning`. */
data class ServerSearch(
    val words: List<Idea> = emptyList(),
    val meaning: List<Idea> = emptyList(),
)
