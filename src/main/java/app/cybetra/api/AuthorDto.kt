package app.cybetra.api

import kotlinx.serialization.Serializable

/** An author stub; every field has a default, so any missing field is tolerated. */
@Serializable
class AuthorDto(
    val id: String? = null,
    val name: String = "Someone",
    val username: String? = null,
    val avatar: String? = null
)
