/*
 * Serializable pair of email and password strings, encoded under those property names.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginDto(val email: String, val password: String)
