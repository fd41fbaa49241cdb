package app.cybetra.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Pad(
    private val context: Context,
    private val api: PadApi = HttpPadApi(),
    private val vault: SecureVault = SecureVault(context),
    private val store: PadStore = PadStore(context),
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    private val _state = MutableStateFlow(
        PadState(onboardingDone = vault.onboardingDone(), importPreviewUri = vault.readImportPreviewUri()),
    )
    val state: StateFlow<PadState> = _state

    private val stateLock = Mutex()
    private var ideas: List<Idea> = store.readIdeas()
    private var outbox: List<OutboxOp> = store.readOutbox()

    // An edit of an idea whose create is still queued is folded into that create;
    // otherwise it replaces any queued update for the same idea.
    suspend fun edit(id: String, text: String) {
        // Trimming first makes whitespace-only text count as empty.
        val value = text.trim()
        stateLock.withLock {
            val realId = resolve(id)
            val current = ideas.firstOrNull { it.id == realId } ?: return
            if (current.body == value) return
            // Clearing the text is refused unless the idea still has media.
            if (value.isEmpty() && current.media.isEmpty()) return

            ideas = ideas.map { idea ->
                if (idea.id == realId) idea.copy(body = value, updatedAt = now()) else idea
            }
            val hasPendingCreate = outbox.any { op -> op is OutboxOp.Create && op.targetId == realId }
            outbox = if (hasPendingCreate) {
                outbox.map { op ->
                    if (op is OutboxOp.Create && op.targetId == realId) op.copy(body = value) else op
                }
            } else {
                outbox.filterNot { op -> op is OutboxOp.Update && op.targetId == realId } +
                    OutboxOp.Update(realId, value)
            }
            publish()
        }
        // Returns inside withLock leave edit entirely, so sync is requested only after a real
        // change, and outside the lock.
        requestSync()
    }

    suspend fun setStatus(id: String, status: String) {
        if (status !in STATUSES) return
        stateLock.withLock {
            val realId = resolve(id)
            if (ideas.none { it.id == realId }) return

            ideas = ideas.map { idea ->
                if (idea.id == realId) idea.copy(status = status) else idea
            }
            // Only the latest status per idea stays queued, moved to the end of the outbox.
            outbox = outbox.filterNot { op -> op is OutboxOp.SetStatus && op.targetId == realId } +
                OutboxOp.SetStatus(realId, status)
            publish()
        }
        requestSync()
    }

    suspend fun community(sort: String, page: Int): PublicPage? {
        // The feed also loads signed out, with a null token; any failure yields null.
        return runCatching { api.publicFeed(_state.value.session?.token, sort, page) }.getOrNull()
    }

    suspend fun like(id: String, liked: Boolean): PublicIdea? {
        // Liking needs a session; signed out or on any failure this yields null.
        val token = _state.value.session?.token ?: return null
        return runCatching { api.like(token, id, liked) }.getOrNull()
    }

}
