package app.cybetra.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Pad(private val api: PadApi, private val app: String) {
    private val stateLock = Mutex()
    private var outbox: List<OutboxOp> = emptyList()

    /**
     * Sends the queued outbox operations to the API one at a time, oldest first.
     * A sent operation is removed from the outbox. A failed one is dropped too,
     * unless the server rejected the token (401), which is rethrown.
     */
    private suspend fun flush(token: String) {
        while (true) {
            // The lock covers only this read, so ops may be queued while the request runs.
            val op = stateLock.withLock { outbox.firstOrNull() } ?: return
            try {
                when (op) {
                    is OutboxOp.Create -> {
                        val ready = uploadAttachments(token, op)
                        val images = ready.attachments.filter { it.kind == MediaKind.Image }.mapNotNull { it.uploadedUrl }
                        // Only the first audio attachment is sent, and attachments without an
                        // uploaded URL are skipped.
                        val voice = ready.attachments.firstOrNull { it.kind == MediaKind.Audio }?.uploadedUrl
                        val videos = ready.attachments.filter { it.kind == MediaKind.Video }.mapNotNull { it.uploadedUrl }
                        // Video links are appended to the text as separate paragraphs.
                        val body = (listOf(ready.body.trim()) + videos.map { "[Reaction video]($it)" })
                            .filter { it.isNotEmpty() }
                            .joinToString("\n\n")
                        val saved = api.create(token, body, app, images, voice)
                        // settleCreate takes the op off the outbox itself.
                        stateLock.withLock { settleCreate(ready, saved) }
                        // This skips the removal below, because settleCreate has already removed
                        // the op.
                        continue
                    }
                    is OutboxOp.Update -> api.update(token, op.targetId, op.body)
                    is OutboxOp.Delete -> api.delete(token, op.targetId)
                    is OutboxOp.SetAppearance -> api.setAppearance(token, op.appearance)
                    is OutboxOp.SetStatus -> {
                        // Ideas not yet known to the server have nothing to update there.
                        if (!op.targetId.startsWith("local-")) {
                            api.setStatus(token, op.targetId, op.status)
                        }
                    }
                }
            } catch (e: ApiException) {
                // On 401 the op stays queued for a later flush. Errors other than ApiException
                // also propagate and keep it.
                if (e.status == 401) throw e
            }
            stateLock.withLock {
                // This removes by value, not index, so ops queued during the request survive.
                outbox = outbox - op
                publish()
            }
        }
    }
}
