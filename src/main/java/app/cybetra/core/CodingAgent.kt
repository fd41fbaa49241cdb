package app.cybetra.core

/**
 * A coding agent CLI.
 *
 *  - `id`       — the agent's identifier.
 *  - `name`     — display name.
 *  - `command`  — the binary that runs it.
 */
data class CodingAgent(val id: String, val name: String, val command: String)
