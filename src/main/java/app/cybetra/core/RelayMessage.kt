package app.cybetra.core

/** An inbox message. `agent` is optional and defaults to null. */
data class RelayMessage(
    val id: String,
    val kind: String,
    val ideaId: String,
    val agent: String? = null,
)
