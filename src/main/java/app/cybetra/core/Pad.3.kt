package app.cybetra.core

import kotlinx.coroutines.flow.MutableStateFlow

class Pad(
    private val api: PadApi,
    private val _state: MutableStateFlow<PadState>,
) {

    /** Report `id` for `reason`. `note` is optional; a blank note is sent as null. */
    suspend fun report(id: String, reason: String, note: String?): Boolean {
        // Without a session or token, nothing is sent and false is returned.
        val session = _state.value.session ?: return false
        val token = session.token ?: return false
        return try {
            // The note is sent trimmed, so "  spam " goes out as "spam".
            val trimmed = note?.trim()?.takeIf { it.isNotEmpty() }
            api.report(token, id, reason, trimmed)
            true
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun block(userId: String, blocked: Boolean): Boolean {
        val session = _state.value.session ?: return false
        val token = session.token ?: return false
        return try {
            api.block(token, userId, blocked); true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Null means no session, no token or a failed call, which keeps failure distinct from an empty
     * list.
     */
    suspend fun blocked(): List<BlockedPerson>? {
        val session = _state.value.session ?: return null
        val token = session.token ?: return null
        return try {
            api.blocked(token)
        } catch (_: Throwable) {
            null
        }
    }

    /** Fork an idea; returns the new fork, or null. A failed refresh afterwards is ignored. */
    suspend fun fork(id: String): Idea? {
        val session = _state.value.session ?: return null
        val token = session.token ?: return null
        val fork = try {
            api.fork(token, id)
        } catch (_: Throwable) {
            return null
        } ?: return null
        // The fork has already succeeded here, so a failed refresh must not turn the result into
        // null.
        try {
            refresh(token)
        } catch (_: Throwable) {
        }
        return fork
    }

}
