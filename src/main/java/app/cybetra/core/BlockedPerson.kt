package app.cybetra.core

/** A user you've blocked. */
data class BlockedPerson(
    val id: String,
    val name: String,
    val username: String?,
    val avatar: String?,
)
