/*
 * Immutable value of a desktop's device id, name, label and nullable agent.
 */
package app.cybetra.core

data class DesktopChoice(
    val deviceId: String,
    val name: String,
    val agent: String?,
    val label: String,
)
