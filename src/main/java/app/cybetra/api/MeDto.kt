/*
 * Serializable wrapper that reads the user object nested under a required user key.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MeDto(
    val user: UserDto,
)
