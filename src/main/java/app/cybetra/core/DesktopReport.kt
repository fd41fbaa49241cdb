/*
 * Immutable value of a desktop's device id, name, os and agent list.
 */
package app.cybetra.core

data class DesktopReport(
    val deviceId: String,
    val name: String,
    val os: String,
    val agents: List<String>,
)
