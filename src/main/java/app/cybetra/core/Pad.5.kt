package app.cybetra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class Pad(
    private val store: KeyValueStore,
    private val syncer: Syncer,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    private val dictionary: DictionarySource = StaticDictionarySource(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // The lock makes each read-modify-write cycle on the state a single critical section.
    private val stateLock = Mutex()
    private var idempotency = false

    private var ideas: List<Idea> = emptyList()
    private var outbox: List<OutboxOp> = emptyList()
    private var firstLoadRetries = 0
    private val _state = MutableStateFlow(PadState())

    /**
     * Search the server for [query]; words and meaning are fetched in parallel. Without a session
     * token or with a blank query the result is empty.
     */
    suspend fun searchServer(query: String): ServerSearch {
        val token = _state.value.session?.token ?: return ServerSearch()
        val q = query.trim()
        if (q.isEmpty()) return ServerSearch()
        return coroutineScope {
            val words = async { syncer.searchWords(token, q) }
            // searchMeaning takes the query before the token.
            val meaning = async { syncer.searchMeaning(q, token) }
            // If either search throws, coroutineScope cancels the other and rethrows, so no
            // partial result is returned.
            ServerSearch(words.await(), meaning.await())
        }
    }

    /** Change the shelf's look. A user choice, so it is queued for sync like the ideas. */
    suspend fun setAppearance(appearance: Appearance) {
        stateLock.withLock {
            store.put("cybetra.appearance", json.encodeToString(Appearance.serializer(), appearance))
            _state.update { it.copy(appearance = appearance) }
            // Any queued appearance change is dropped first, so the outbox holds at most one and
            // only the newest is sent.
            outbox = outbox.filter { it !is OutboxOp.SetAppearance } + OutboxOp.SetAppearance(appearance)
            publish()
        }
        requestSync()
    }

    /** Save this device's settings locally; they are not queued for sync. */
    suspend fun setDeviceSettings(settings: DeviceSettings) {
        stateLock.withLock {
            store.put("cybetra.device", json.encodeToString(DeviceSettings.serializer(), settings))
            _state.update { it.copy(device = settings) }
            publish(persist = false)
        }
    }

    /** Is this row pinned on this device? */
    fun isPinned(id: String): Boolean {
        // Compare by resolved key, the same form setPinned stores.
        val key = resolve(id)
        return _state.value.device.pinned.any { it == key }
    }

    /**
     * Pin or unpin a row on this device; a newly pinned row goes to the front. Only this device's
     * settings change.
     */
    suspend fun setPinned(id: String, pinned: Boolean) {
        val key = resolve(id)
        val device = _state.value.device
        // Removing the key before prepending keeps each key once and moves an already pinned row
        // to the front.
        val next = if (pinned) listOf(key) + device.pinned.filterNot { it == key }
        else device.pinned - key
        // An unchanged list skips the store write.
        if (next != device.pinned) setDeviceSettings(device.copy(pinned = next))
    }

    /** Store a fresh session and note that the tenant may have rows we have not seen. */
    suspend fun signIn(session: Session) {
        stateLock.withLock {
            secrets.save(session)
            // Clearing the loaded marker makes the new session's rows count as not yet fetched.
            store.put("cybetra.loaded", null)
            firstLoadRetries = 0
            // Loaded stays true only when ideas are already held locally.
            _state.update { it.copy(session = session, loaded = ideas.isNotEmpty()) }
        }
        requestSync()
    }
}
