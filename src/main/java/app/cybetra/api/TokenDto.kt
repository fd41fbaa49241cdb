/*
 * Holds a serialized token and its user, and turns them into a Session.
 */
package app.cybetra.api

import app.cybetra.core.Session
import kotlinx.serialization.Serializable

@Serializable
internal data class TokenDto(val token: String, val user: UserDto) {
    /**
     * A null email or username becomes an empty string in the Session.
     */
    fun toSession(): Session = Session(
        token,
        user.email ?: "",
        user.username ?: "",
    )
}
