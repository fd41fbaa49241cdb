package app.cybetra.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class Pad(
    private val api: PadApi,
    private val store: KeyValueStore,
) {

    private val json = Json { ignoreUnknownKeys = true }
    private val stateLock = Mutex()
    private var ideas: List<Idea> = emptyList()
    private var outbox: List<OutboxOp> = emptyList()
    private val _state = MutableStateFlow(PadState())

    // ─── Visibility ─────────────────────────────────────────────────────────────

    suspend fun setVisibility(id: String, z: Boolean): Boolean {
        val session = _state.value.session ?: return false
        val token = session.token ?: return false
        val target = resolve(id)
        // Ids starting with "local-" have no server record yet, so their visibility cannot be set
        // and the call reports false.
        if (target.startsWith("local-")) return false
        val status = if (z) "public" else "private"
        // The request runs outside stateLock so the lock is not held during network I/O; local
        // state changes only after the server call succeeds.
        try {
            api.setVisibility(token, target, status)
        } catch (_: Throwable) {
            return false
        }
        stateLock.withLock {
            ideas = ideas.map { if (it.id == target) it.copy(visibility = status) else it }
            publish()
        }
        return true
    }

    // ─── Delete / restore ───────────────────────────────────────────────────────

    /**
     * Delete an idea. Local-only → drop outright. Server-backed → optimistic remove + outbox delete,
     * with a sync requested after 7 s.
     */
    suspend fun delete(id: String): Idea? {
        val removed = stateLock.withLock {
            val target = resolve(id)
            val idea = ideas.firstOrNull { it.id == target } ?: return null
            ideas = ideas - idea
            val d = _state.value.device
            if (idea.id in d.pinned) {
                val next = d.copy(pinned = d.pinned - idea.id)
                store.put("cybetra.device", json.encodeToString(DeviceSettings.serializer(), next))
                _state.update { it.copy(device = next) }
            }
            // Any earlier queued ops for this idea are removed, so at most one Delete for the
            // target remains queued.
            outbox = if (idea.isLocal()) {
                // Never hit the server — just drop it (and any unsent ops against it).
                outbox.filterNot { it.targetId == target }
            } else {
                outbox.filterNot { it.targetId == target } + OutboxOp.Delete(target)
            }
            publish()
            idea
        }
        requestSync(7000L)
        return removed
    }

    /** Undo a delete: cancel a pending outbox delete, or re-create the idea otherwise. */
    suspend fun restore(idea: Idea) {
        val cancelled = stateLock.withLock {
            // Only server-backed deletes leave a Delete op, so a restored local-only idea always
            // falls through to capture.
            val hadTombstone = outbox.any { it is OutboxOp.Delete && it.targetId == idea.id }
            if (hadTombstone) {
                outbox = outbox.filterNot { it is OutboxOp.Delete && it.targetId == idea.id }
                // Keeps the list newest first by createdAt.
                ideas = (ideas + idea).sortedByDescending { it.createdAt }
                publish()
            }
            hadTombstone
        }
        if (cancelled) return
        // No pending delete to cancel — re-create from the body and local media we have.
        capture(idea.body, idea.media.filter { it.isLocal() }.map {
            Attachment(it.kind, it.url, mimeFor(it))
        })
    }

}
