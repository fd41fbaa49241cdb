package app.cybetra.api

import kotlinx.serialization.Serializable

/** A blocked user. */
@Serializable
data class BlockedDto(val id: String, val name: String = "Someone", val username: String? = null, val avatar: String? = null)
