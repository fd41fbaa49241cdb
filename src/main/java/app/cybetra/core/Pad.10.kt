package app.cybetra.core

import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class Pad(
    baseUrl: String,
    engine: HttpClientEngine,
    private val store: KeyValueStore,
    private val json: Json = PadJson,
) {
    val api = PadApi(baseUrl, engine, PadJson)

    private val _state = MutableStateFlow(PadState())

    private var outbox: List<OutboxOp> = emptyList()

    private var ideas: List<Idea> = emptyList()

    /** Serialise les mutations de l'arbre, pas les awaits réseau. */
    private val stateLock = Mutex()

    /** Identifiants locaux → identifiants serveur. */
    private val remapped = HashMap<String, String>()


    // ── Synchronisation ──────────────────────────────────────────────────────

    private suspend fun refresh(token: String) {
        // La liste et l'apparence sont chargées en parallèle, hors du verrou.
        val (server, remoteLook) = coroutineScope {
            val look = async { loadLook(token) }
            val page = api.list(token, limit = 100)
            page to look.await()
        }

        stateLock.withLock {
            // The session may have changed while the network calls ran, so a result for an older
            // token is dropped without touching the tree.
            if (_state.value.session?.token != token) return

            // La file prime sur ce que renvoie le serveur.
            val bodiesBy = outbox.filterIsInstance<OutboxOp.Update>().associate { it.targetId to it.body }
            val removed = outbox.filterIsInstance<OutboxOp.Delete>().mapTo(HashSet()) { it.targetId }
            val statusBy = outbox.filterIsInstance<OutboxOp.SetStatus>().associate { it.targetId to it.status }

            // Local ideas come first and distinctBy keeps the first occurrence, so a local copy
            // beats a server idea with the same id.
            ideas = (ideas.filter { it.isLocal() } +
                server.asSequence()
                    // Tant qu'un effacement est dans la file, l'idée reste hors de l'arbre.
                    .filterNot { it.id in removed }
                    .map { it.copy(body = bodiesBy[it.id] ?: it.body) }
                    .map { it.copy(status = statusBy[it.id] ?: it.status) })
                .distinctBy { it.id }
                .sortedByDescending { it.updatedAt }

            // A queued SetAppearance keeps the local look; an unchanged remote look skips the
            // store write.
            if (remoteLook != null && outbox.none { it is OutboxOp.SetAppearance } && remoteLook != _state.value.appearance) {
                store.put("cybetra.appearance", json.encodeToString(Appearance.serializer(), remoteLook))
                _state.update { it.copy(appearance = remoteLook) }
            }
            if (!_state.value.loaded) {
                store.put("cybetra.loaded", "1")
                _state.update { it.copy(loaded = true) }
            }
            publish()
        }
    }

    // ── Edition ──────────────────────────────────────────────────────────────

    fun loadDraft(): String = store.get("cybetra.draft") ?: ""

    /** Un brouillon vide efface la clé. */
    fun saveDraft(text: String) {
        // Any blank text, not only empty, removes the key, and loadDraft then returns "".
        store.put("cybetra.draft", text.ifBlank { null })
    }

    /**
     * Ids without a mapping are returned unchanged.
     */
    private fun resolve(id: String) = remapped[id] ?: id
    fun currentId(id: String) = resolve(id)
    fun current(id: String) = _state.value.ideas.find { it.id == resolve(id) }
}
