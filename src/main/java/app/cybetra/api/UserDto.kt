/*
 * Serializable user payload; email and username become null when keys are absent.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UserDto(
    val email: String? = null,
    val username: String? = null,
)
