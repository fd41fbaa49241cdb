/*
 * Immutable value of device and user codes, verify URL, interval and expiry.
 */
package app.cybetra.core

data class DeviceLink(
    val deviceCode: String,
    val userCode: String,
    val verifyUrl: String,
    val intervalSeconds: Int,
    val expiresInSeconds: Int,
)
