package app.cybetra.api

import kotlinx.serialization.Serializable

// One message of a thread.
@Serializable
data class ThreadMessageDto(
    val id: String,
    val from: String,
    val agent: String? = null,
    val body: String,
    val receipt: String? = null,
    val createdAt: String? = null,
)
