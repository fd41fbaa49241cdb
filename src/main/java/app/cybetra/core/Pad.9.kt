package app.cybetra.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Used here, declared in other parts:
//   companion object val STATUSES: List<String>
//   private fun fileNameFor(attachment: Attachment): String
//   fun publish(Boolean), called here with its default
class Pad(
    private val api: PadApi,
    private val store: KeyValueStore,
    private val files: LocalFiles,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val stateLock = Mutex()
    private var ideas: List<Idea> = emptyList()
    private var outbox: List<OutboxOp> = emptyList()
    private val remapped = HashMap<String, String>()
    private val _state = MutableStateFlow(PadState())


    /** An idea still waiting for its create: upload the attachments not yet up. A file
        that cannot be uploaded is dropped, and the create goes without it rather than never. */
    private suspend fun uploadAttachments(token: String, op: OutboxOp.Create): OutboxOp.Create {
        var current = op
        for (attachment in op.attachments) {
            if (attachment.uploadedUrl != null) continue
            val uploaded: String? = try {
                when (attachment.kind) {
                    // Videos go up from their file path rather than as bytes.
                    MediaKind.Video -> if (files.exists(attachment.path)) {
                        api.uploadVideo(token, attachment.path, attachment.mime)
                    } else null
                    else -> files.read(attachment.path)?.let {
                        api.upload(token, it, attachment.mime, fileNameFor(attachment))
                    }
                }
            } catch (error: ApiException) {
                // A 401 aborts the whole upload by rethrowing; any other API error only drops this
                // one file.
                if (error.status == 401) throw error
                null
            }
            // Record the URL against the outbox copy; a file that failed to upload is
            // dropped from it.
            current = stateLock.withLock {
                val inOutbox = outbox.firstOrNull {
                    it is OutboxOp.Create && it.targetId == op.targetId
                } as? OutboxOp.Create ?: return current
                val attachments = inOutbox.attachments.mapNotNull {
                    if (it.path != attachment.path) it
                    else if (uploaded == null) null
                    else it.copy(uploadedUrl = uploaded)
                }
                val updated = inOutbox.copy(attachments = attachments)
                // Identity comparison swaps exactly the instance found above, even if an equal op
                // exists.
                outbox = outbox.map { op -> if (op === inOutbox) updated else op }
                publish()
                updated
            }
            // A dropped file's local copy is not needed any more.
            if (uploaded == null) files.delete(attachment.path)
        }
        return current
    }

    /**
     * Reconcile the local snapshot with a create's response.
     */
    private fun settleCreate(sent: OutboxOp.Create, saved: Idea) {
        val localId = sent.targetId
        // Keeps the local-to-server id mapping.
        remapped[localId] = saved.id

        // What to do for this idea is decided from state that still knows about the create.
        val inOutbox = outbox.firstOrNull { it is OutboxOp.Create && it.targetId == localId }
            as? OutboxOp.Create
        val stillHere = ideas.any { it.id == localId }

        // Everything not yet sent follows the id the server chose.
        outbox = outbox
            .filterNot { it.targetId == localId && it !is OutboxOp.SetStatus }
            .map { op ->
                when (op) {
                    is OutboxOp.Update -> if (op.targetId == localId) op.copy(targetId = saved.id) else op
                    is OutboxOp.Delete -> if (op.targetId == localId) op.copy(targetId = saved.id) else op
                    is OutboxOp.SetStatus -> if (op.targetId == localId) op.copy(targetId = saved.id) else op
                    else -> op
                }
            }
        // Prepended so the Delete or catch-up Update goes out before other queued ops.
        if (!stillHere) {
            // Deleted locally while the create was on its way: remove the server's copy too.
            outbox = listOf(OutboxOp.Delete(saved.id)) + outbox
        } else if (inOutbox != null && inOutbox.body != sent.body) {
            outbox = listOf(OutboxOp.Update(saved.id, inOutbox.body)) + outbox
        }

        // A body edited after sending wins over the server's.
        ideas = ideas.map { if (it.id == localId) saved.copy(body = inOutbox?.body ?: it.body) else it }

        val device = _state.value.device
        if (localId in device.pinned) {
            // Pinned entries follow the new id, persisted before the state is updated.
            val pinned = device.copy(pinned = device.pinned.map { if (it == localId) saved.id else it })
            store.put("cybetra.device", json.encodeToString(pinned))
            _state.update { it.copy(device = pinned) }
        }

        // The files behind the create are not needed again, whatever else happens.
        sent.attachments.forEach { files.delete(it.path) }
        publish()
    }
}
