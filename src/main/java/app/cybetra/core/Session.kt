package app.cybetra.core

import kotlinx.serialization.Serializable

/** A registration: the token plus identity. */
@Serializable
data class Session(
    val token: String,
    val email: String = "",
    val username: String = "",
)
