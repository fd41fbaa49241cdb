package app.cybetra.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.random.Random

// This file shows part of the class Pad: the reply, handoff and listen calls,
// idea lookup, persistence, and small decoding and naming helpers. Members that
// the rest of the class declares and this part uses:
//   private suspend fun refresh(token: String)
//   private fun resolve(id: String): String?
//   fun current(id: String): Idea?
//   companion object { val STATUSES: List<String> }
class Pad(
    private val api: PadApi,
    private val store: KeyValueStore,
    files: LocalFiles = NoFiles,
    private val listener: PadListener = PadListener {},
) {
    // The bare JSON encoding of the idea list is the persisted pad format.
    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "op" }
    private val ideasSerializer = ListSerializer(Idea.serializer())
    private val outboxSerializer = ListSerializer(OutboxOp.serializer())

    // A missing or unparseable stored value starts the list empty instead of failing construction.
    private var ideas: List<Idea> = decodeList(store.get("cybetra.ideas"), ideasSerializer)
    private var outbox: List<OutboxOp> = decodeList(store.get("cybetra.outbox"), outboxSerializer)

    private val _state = MutableStateFlow(PadState())

    /** Emits the idea id of each reply that arrives. */
    private val _replyArrived = MutableSharedFlow<String>(extraBufferCapacity = 4)

    // -------- Relay + voice --------

    /**
     * Long-poll for replies and advance the stored cursor. Returns the new
     * replies; empty without a session or when the call fails.
     */
    suspend fun replies(waitSeconds: Int, client: String): List<ReplyNotice> {
        val token = _state.value.session?.token ?: return emptyList()
        val got = runCatching {
            api.replies(token, store.get("cybetra.replyCursor"), waitSeconds, client)
        }.getOrElse { return emptyList() }
        // The cursor is saved before the refresh runs, so a failed refresh does not cause these
        // replies to be fetched again. A null cursor keeps the stored one.
        got.cursor?.let { store.put("cybetra.replyCursor", it) }
        if (got.notices.isNotEmpty()) {
            // Pull the replied ideas into local state; a failed refresh is ignored.
            runCatching { refresh(token) }
            // The buffer holds four ids. With no collector, or a full buffer, tryEmit drops the
            // id, but the returned list still holds every notice.
            got.notices.forEach { _replyArrived.tryEmit(it.ideaId) }
        }
        return got.notices
    }

    /** Relay messages for this desktop; empty without a session. */
    suspend fun handoffs(desktop: DesktopReport? = null): List<RelayMessage> =
        _state.value.session?.token?.let { api.relayMessages(it, desktop) } ?: emptyList()

    /**
     * The listen-mode request. Offline and API failures come back as an
     * error result instead of an exception.
     */
    suspend fun listen(ideaId: String? = null, deviceId: String? = null): ListenResult {
        val token = _state.value.session?.token
            ?: return ListenResult("error", "Sign in first")
        // Ids that do not resolve, or that still carry the "local-" prefix, are sent as null.
        val backendId = ideaId?.let { resolve(it) }?.takeIf { !it.startsWith("local-") }
        return try {
            api.listen(token, deviceId, backendId)
        } catch (_: OfflineException) {
            ListenResult("error", "You're offline. Try again when you're back.")
        } catch (error: ApiException) {
            ListenResult("error", error.message ?: "Something went wrong. Try again.")
        }
    }

    /** Local by id, else one cheap refresh, then again. Null = genuinely absent. */
    suspend fun find(id: String): Idea? {
        current(id)?.let { return it }
        val token = _state.value.session?.token ?: return null
        // A failed refresh is ignored, and the second lookup still runs. Without a session, the
        // result is null with no refresh.
        runCatching { refresh(token) }
        return current(id)
    }

    // -------- Persistence + derived state --------

    /** Single chokepoint: persist, then publish. */
    private fun publish(persist: Boolean = true) {
        // With persist false, the in-memory state is published without writing to the store.
        if (persist) {
            store.put("cybetra.ideas", json.encodeToString(ideasSerializer, ideas))
            store.put("cybetra.outbox", json.encodeToString(outboxSerializer, outbox))
        }
        // Ops aimed at "~appearance" never mark an idea as pending.
        val pending = outbox.mapNotNullTo(HashSet()) { op ->
            op.targetId.takeIf { it != "~appearance" }
        }
        _state.update { it.copy(ideas = ideas, pending = pending) }
        // Hand the first eight ideas to the listener.
        listener.onPadChanged(ideas.take(8))
    }

    private inline fun <reified T> decodeList(raw: String?, serializer: KSerializer<List<T>>): List<T> =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
            ?: emptyList()

    // Returns null when the value is absent or fails to decode.
    private inline fun <reified T> decode(raw: String?, serializer: KSerializer<T>): T? =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    /** 16 hex chars from kotlin.random — enough for a local id, no UUID dep. */
    private fun randomId(): String =
        buildString { repeat(16) { append("0123456789abcdef"[Random.nextInt(16)]) } }

    /** A filename for the multipart part, from the picked file. */
    private fun fileNameFor(a: Attachment): String {
        // Both '/' and '\\' are split on. A path ending in a separator gives a blank name, so a
        // default name is chosen by kind.
        val raw = a.path.substringAfterLast('/').substringAfterLast('\\')
        if (raw.isNotBlank()) return raw
        return when (a.kind) {
            MediaKind.Image -> "photo.jpg"
            MediaKind.Audio -> "voice.m4a"
            MediaKind.Video -> "reaction.mp4"
        }
    }

    /** The MIME to declare on upload, from the media kind and file extension. */
    private fun mimeFor(m: Media): String = when {
        m.kind == MediaKind.Video -> "video/mp4"
        // The extension checks are case-sensitive, so ".PNG" maps to image/jpeg.
        m.kind == MediaKind.Audio && m.url.endsWith(".wav") -> "audio/wav"
        m.kind == MediaKind.Audio -> "audio/mp4"   // .m4a voice notes
        m.url.endsWith(".png") -> "image/png"
        else -> "image/jpeg"
    }

    /** No files, no media. */
    private object NoFiles : LocalFiles {
        override fun read(path: String): ByteArray? = null

        override fun delete(path: String) {}
    }
}
