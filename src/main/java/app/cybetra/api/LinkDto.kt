/*
 * The reply that starts device linking; interval defaults to 2 and expiry to 600 when absent.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class LinkDto(
    val deviceCode: String,
    val userCode: String,
    val verifyPath: String,
    val interval: Int = 2,
    val expiresIn: Int = 600,
)
