/*
 * Bundles a thread's messages with its label, waiting and watching details.
 */
package app.cybetra.core

data class ThreadView(
    val messages: List<ThreadMessage>,
    val label: String?,
    val waitingFor: String?,
    val watchingLabel: String?,
    val watching: List<String>,
)
