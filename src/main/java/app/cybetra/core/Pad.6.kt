package app.cybetra.core

import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Pad(
    engine: HttpClientEngine,
    private val store: KeyValueStore,
    private val secrets: SecretStore,
    private val files: LocalFiles,
    private val scope: CoroutineScope,
    streamEnabled: Boolean = true,
) {
    private val api = PadApi(engine)
    private val stateLock = Mutex()   // ideas, outbox, _state
    private val syncLock = Mutex()    // one sync round on the wire at a time, whoever started it

    private var ideas: List<Idea> = actingOn({ store.get("cybetra.ideas") }) { Json.decodeFromString(decodeIdeas(it).items) } ?: emptyList()
    private var outbox: List<OutboxOp> = actingOn({ store.get("cybetra.outbox") }) { Json.decodeFromString(it) } ?: emptyList()

    private var syncJob: Job? = null
    private var retryJob: Job? = null
    private var firstLoadRetries = 0

    // Server ids that replaced local ones.
    private val remapped = HashMap<String, String>()
    private val _state = MutableStateFlow(PadState())

    /**
     * Cancelling the previous job means calls made within the delay collapse into one sync.
     */
    fun requestSync(delayMs: Long = 0) { syncJob?.cancel(); syncJob = scope.launch { delay(delayMs); sync() } }

    suspend fun signOut() {
        // Stop pending work before the account is torn down.
        syncJob?.cancel()
        retryJob?.cancel()
        // Push out whatever's still pending before we tear the account down. A failed push
        // doesn't stop the sign-out.
        runCatching { sync() }
        val token = _state.value.session?.token
        if (token != null) runCatching { api.revoke(token) }  // best-effort

        stateLock.withLock {
            // A sync or retry may have been launched while sync and revoke were suspended, so
            // cancel again under the lock.
            syncJob?.cancel()
            retryJob?.cancel()
            secrets.clear()
            // Runs before forgetAccount, which empties the outbox; afterwards the attachment paths
            // of unsent creates are gone and their files would stay on disk.
            outbox.filterIsInstance<OutboxOp.Create>().flatMap { it.attachments }.forEach { files.delete(it.path) }
            forgetAccount()
            publish()
        }
    }

    /// Unlike signing out, deleting the account doesn't push what was left waiting.
    suspend fun deleteAccount() {
        // With no session there is nothing to delete, and local data stays as it is.
        val token = _state.value.session?.token ?: return
        syncJob?.cancel()
        retryJob?.cancel()
        // Holding syncLock waits out any sync round already on the wire. If the call throws,
        // nothing local has been cleared yet.
        syncLock.withLock { api.deleteAccount(token) }

        stateLock.withLock {
            secrets.clear()
            outbox.filterIsInstance<OutboxOp.Create>().flatMap { it.attachments }.forEach { files.delete(it.path) }
            forgetAccount()
            publish()
        }
    }

    private fun forgetAccount() {
        ideas = emptyList(); outbox = emptyList(); remapped.clear(); firstLoadRetries = 0
        store.put("cybetra.draft", null)
        store.put("cybetra.loaded", null); store.put("cybetra.replyCursor", null)
        _state.update { it.copy(session = null, syncState = SyncState.Idle, loaded = false) }
    }

    companion object { val STATUSES = listOf("exploring", "building", "waiting", "done", "dropped") }
}
