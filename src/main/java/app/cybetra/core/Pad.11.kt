package app.cybetra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Pad(
    private val vault: Vault,
    transport: Transport,
    /** Local storage for reply images. */
    private val files: LocalFiles,
    scope: CoroutineScope,
) {
    internal val api = PadApi(transport)
    private val stateLock = Mutex()
    private var ideas: List<Idea> = emptyList()

    private val _state = MutableStateFlow(PadState())
    private val _replySent = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Szerver-ID-k, amelyekre sikeresen elment egy válasz. */
    val replySent: SharedFlow<String> = _replySent.asSharedFlow()

    /** ID of the thread currently open on screen. */
    var threadOnScreen: String? = null
    private val _replyArrived = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Szerverről frissen beérkező üzenet-ID. */
    val replyArrived: SharedFlow<String> = _replyArrived.asSharedFlow()

    /**
     * Thread view from the server. Null without a session, for ideas that
     * exist only locally, or when loading fails.
     */
    suspend fun thread(id: String): ThreadView? {
        val token = _state.value.session?.token ?: return null
        val serverId = resolve(id)
        if (serverId.startsWith("local-")) return null
        val view = runCatching { api.thread(token, serverId, fresh = true) }
            .getOrNull() ?: return null
        stateLock.withLock {
            // Opening an unread thread clears its unread mark and takes over the label.
            if (ideas.any { it.id == serverId && it.threadUnread }) {
                ideas = ideas.map {
                    if (it.id == serverId) it.copy(label = view.label, threadUnread = false) else it
                }
                publish()
            }
        }
        return view
    }

    /**
     * Egy szálüzenet küldése: képek feltöltése, majd a szöveg a képek
     * Markdown-hivatkozásaival. Sikeres küldéskor a helyi képmásolat törlődik.
     */
    suspend fun reply(id: String, body: String, images: List<Attachment> = emptyList()): Boolean {
        val token = _state.value.session?.token ?: return false
        if (body.isBlank() && images.isEmpty()) return false
        val urls = images.map { a ->
            val bytes = runCatching { files.read(a.path) }.getOrNull()
                ?: return false
            runCatching { api.upload(token, bytes, a.mime, fileNameFor(a)) }.getOrNull()
                ?: return false
        }
        val sent = runCatching {
            api.reply(token, resolve(id), Markdown.withImages(body, urls))
        }.isSuccess
        if (sent) {
            images.forEach { files.delete(it.path) }
            _replySent.tryEmit(resolve(id))
        }
        return sent
    }

    companion object {
        val STATUSES = listOf(ACCEPTED, AMBIGUOUS, TRACE, SIGNAL, NEEDS_INFO, REJECTED)
    }
}
