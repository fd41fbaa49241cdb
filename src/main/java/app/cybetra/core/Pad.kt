package app.cybetra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlin.random.Random

/** The persisted pad format: outbox ops are told apart by their "op" field. */
internal fun configureJson(json: JsonBuilder) = with(json) { ignoreUnknownKeys = true; classDiscriminator = "op" }

/**
 * Owns the device's pad state: the local ideas, the outbox of ops waiting for the server,
 * and the settings and session the views observe.
 *
 * The shared pad. Its state is published through [state]. Syncs hold an
 * outer mutex, so a sync requested while another one runs waits behind it;
 * session changes inside a sync additionally take the state mutex.
 */
class Pad(
	internal val api: PadApi,
	private val store: KeyValueStore,
	private val secrets: SecretStore,
	private val scope: CoroutineScope,
	private val app: String,
	private val now: () -> Long,
	private val listener: PadListener = PadListener {},
	/** Access to the app's own stored files. */
	private val files: LocalFiles = NoFiles,
) {
	/** The default [LocalFiles]: reads nothing and deletes nothing. */
	private object NoFiles : LocalFiles {
		override fun read(path: String): ByteArray? = null
		override fun delete(path: String) = Unit
	}

	// The bare JSON encoding of the idea list is the persisted pad format.
	private val json = Json { configureJson(this) }
	private val ideasSerializer = ListSerializer(Idea.serializer())
	private val outboxSerializer = ListSerializer(OutboxOp.serializer())

	// Lock order is ALWAYS syncLock -> stateLock.
	// The lock makes each read-modify-write cycle on the state a single critical section.
	/** Guards [ideas] and [outbox] against concurrent ops. */
	private val stateLock = Mutex()   // ideas, outbox, _state

	/** Keeps two flushes from running at once. */
	private val syncLock = Mutex()    // one sync round on the wire at a time, whoever started it

	private var ideas = listOf<Idea>()
	private var outbox = listOf<OutboxOp>()

	/** The in-flight flush, if any. */
	private var syncJob: Job? = null

	/** The pending backoff wake-up. */
	private var retryJob: Job? = null

	/** Retries spent on the first load. */
	private var firstLoadRetries = 0

	// Server ids that replaced local ones.
	/** Local temp keys remapped to server ids this session (offline capture → create). */
	private val remapped = HashMap<String, String>()

	private val _state = MutableStateFlow(PadState())

	/** The state every view observes. */
	val state: StateFlow<PadState> = _state.asStateFlow()

	// With no replay, a value emitted while nobody collects is lost. The buffer of 4 only spares
	// emitters from waiting on slow collectors.
	private val _replySent = MutableSharedFlow<String>(extraBufferCapacity = 4)

	/** Emits when a reply has been sent. */
	val replySent: SharedFlow<String> = _replySent

	// Sixteen buffered values, so a burst of replies from one sync does not make the emitter wait.
	private val _replyArrived = MutableSharedFlow<String>(extraBufferCapacity = 16)

	/** Emits when a reply arrives over sync. */
	val replyArrived: SharedFlow<String> = _replyArrived

	/** The thread whose sheet is open, if any. */
	var threadOnScreen: String? = null

	// region Lifecycle

	/** The server the app talks to. */
	val origin: String
		get() = api.origin

	/** Resolves a root-relative [url] against [origin]; anything else is returned unchanged. */
	fun absoluteUrl(url: String): String =
		if (url.startsWith("/") && !url.startsWith("//")) origin.trimEnd('/') + url else url

	/** Loads the persisted pad, session and settings, publishes them, then asks for a sync. */
	suspend fun start() {
		// Rehydrate local truth first so the pad paints before (and regardless of) any network.
		stateLock.withLock {
			// A missing or unparseable stored value starts the list empty instead of failing the start.
			ideas = decodeList(store.get(KEY_IDEAS), ideasSerializer)
			outbox = decodeList(store.get(KEY_OUTBOX), outboxSerializer)
			_state.update {
				it.copy(
					session = secrets.load(),
					appearance = decode(store.get(KEY_APPEARANCE), Appearance.serializer())
						?: Appearance(),
					device = decode(store.get(KEY_DEVICE), DeviceSettings.serializer())
						?: DeviceSettings(),
					ready = true,
					// A persisted board counts as loaded. The flag outlives the board it came from,
					// so an account carrying nothing is recognised as loaded too.
					loaded = ideas.isNotEmpty() || store.get(KEY_LOADED) != null,
				)
			}
			// The state was just read from the store, so it is not written back.
			publish(persist = false)
		}
		requestSync()
	}

	// endregion

	// region (CRUD)

	/**
	 * The capture path. Adds the idea with a local id and queues its create in the outbox for
	 * the next sync. A blank capture without attachments is dropped and yields `null`.
	 * Returns the new idea.
	 */
	suspend fun capture(text: String, attachments: List<Attachment> = emptyList()): Idea? {
		val trimmed = text.trim()
		// Text alone or attachments alone is enough; an attachment-only capture is kept with empty
		// text.
		if (trimmed.isEmpty() && attachments.isEmpty()) return null
		// The idea and its create op share one timestamp, so the local copy and the queued create
		// agree on createdAt.
		val at = now()
		// The "local-" prefix marks an id the server has not assigned yet.
		val idea = Idea(
			id = "${Idea.LOCAL_PREFIX}${randomId()}",
			body = trimmed,
			createdAt = at,
			media = attachments.map { Media(kind = it.kind, url = it.path) },
		)
		stateLock.withLock {
			// The newest idea goes first.
			ideas = listOf(idea) + ideas
			// Ops are appended, so the outbox keeps the order in which they were made. The create
			// carries the local id, so later ops on this idea can refer to it before the server
			// has assigned one.
			outbox = outbox + OutboxOp.Create(idea.id, trimmed, at, attachments)
			publish()
		}
		// Sync is requested only after the lock is released and the op is already in the outbox.
		requestSync()
		return idea
	}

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

    /** Report `id` for `reason`. `note` is optional; a blank note is sent as null. */
    suspend fun report(id: String, reason: String, note: String?): Boolean {
        // Without a session or token, nothing is sent and false is returned.
        val session = _state.value.session ?: return false
        val token = session.token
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
        val token = session.token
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
        val token = session.token
        return try {
            api.blocked(token)
        } catch (_: Throwable) {
            null
        }
    }

    /** Fork an idea; returns the new fork, or null. A failed refresh afterwards is ignored. */
    suspend fun fork(id: String): Idea? {
        val session = _state.value.session ?: return null
        val token = session.token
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

    // ─── Visibility ─────────────────────────────────────────────────────────────

    suspend fun setVisibility(id: String, isPublic: Boolean): Boolean {
        val session = _state.value.session ?: return false
        val token = session.token
        val target = resolve(id)
        // Ids starting with "local-" have no server record yet, so their visibility cannot be set
        // and the call reports false.
        if (target.startsWith(Idea.LOCAL_PREFIX)) return false
        val status = if (isPublic) "public" else "private"
        // The request runs outside stateLock so the lock is not held during network I/O; local
        // state changes only after the server call succeeds. Holding syncLock waits out a sync round
        // already on the wire, whose older list would otherwise be published over this change.
        try {
            syncLock.withLock { api.setVisibility(token, target, status) }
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
                store.put(KEY_DEVICE, json.encodeToString(DeviceSettings.serializer(), next))
                _state.update { it.copy(device = next) }
            }
            // Any earlier queued ops for this idea are removed, so at most one Delete for the
            // target remains queued.
            outbox = if (idea.isLocal) {
                // Never hit the server — just drop it (and any unsent ops against it).
                outbox.filterNot { it.targetId == target }
            } else {
                outbox.filterNot { it.targetId == target } + OutboxOp.Delete(target)
            }
            publish()
            idea
        }
        requestSync(UNDO_WINDOW_MS)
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
        capture(idea.body, idea.media.filter { it.isLocal }.map {
            Attachment(it.kind, it.url, mimeFor(it))
        })
    }

    /**
     * Search the server for [query]; words and meaning are fetched in parallel. Without a session
     * token or with a blank query the result is empty.
     */
    suspend fun searchServer(query: String): ServerSearch {
        val token = _state.value.session?.token ?: return ServerSearch()
        val q = query.trim()
        if (q.isEmpty()) return ServerSearch()
        return coroutineScope {
            val words = async { searchWords(token, q) }
            // searchMeaning takes the query before the token.
            val meaning = async { searchMeaning(q, token) }
            // If either search throws, coroutineScope cancels the other and rethrows, so no
            // partial result is returned.
            ServerSearch(words.await(), meaning.await())
        }
    }

    /** Change the shelf's look. A user choice, so it is queued for sync like the ideas. */
    suspend fun setAppearance(appearance: Appearance) {
        stateLock.withLock {
            store.put(KEY_APPEARANCE, json.encodeToString(Appearance.serializer(), appearance))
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
            store.put(KEY_DEVICE, json.encodeToString(DeviceSettings.serializer(), settings))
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
            store.put(KEY_LOADED, null)
            firstLoadRetries = 0
            // Loaded stays true only when ideas are already held locally.
            _state.update { it.copy(session = session, loaded = ideas.isNotEmpty()) }
        }
        requestSync()
    }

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
        store.put(KEY_DRAFT, null)
        store.put(KEY_LOADED, null); store.put(REPLY_CURSOR, null)
        _state.update { it.copy(session = null, sync = SyncState.Idle, loaded = false) }
    }

    /** Full refresh: drain queued writes, then pick up anything new. */
    suspend fun sync() = syncLock.withLock {
        // Without a session, syncState stays unchanged and no retry is scheduled.
        val token = _state.value.session?.token ?: return@withLock
        _state.update { it.copy(sync = SyncState.Syncing) }
        val result = try {
            flush(token)
            refresh(token)
            SyncState.Idle
        } catch (e: OfflineException) {
            SyncState.Offline
        } catch (e: ApiException) {
            if (e.status == 401) {
                // Unauthorized: forget the stored session.
                stateLock.withLock {
                    secrets.clear()
                    _state.update { it.copy(session = null) }
                }
            }
            // Any other API error also ends as Idle.
            SyncState.Idle
        }
        _state.update { it.copy(sync = result) }
        retryFirstLoad()
    }

    /**
     * While a session exists but the first load has not landed, schedule
     * another sync with exponential backoff (capped at 30 s, at most 6
     * attempts). Otherwise reset the attempt counter.
     */
    private fun retryFirstLoad() {
        val current = _state.value
        if (current.session == null || current.loaded) {
            firstLoadRetries = 0
            return
        }
        // After six scheduled retries no more are scheduled until a load lands or the session goes
        // away and resets the count.
        if (firstLoadRetries >= FIRST_LOAD_RETRIES) return // give up
        // Delays run 2, 4, 8 and 16 s, then 32 s and 64 s are both capped to 30 s.
        val delayMs = (FIRST_LOAD_RETRY_MS shl firstLoadRetries).coerceAtMost(FIRST_LOAD_RETRY_MAX_MS)
        firstLoadRetries++
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            sync()
        }
    }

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
                        if (!op.targetId.startsWith(Idea.LOCAL_PREFIX)) {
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
            store.put(KEY_DEVICE, json.encodeToString(pinned))
            _state.update { it.copy(device = pinned) }
        }

        // The files behind the create are not needed again, whatever else happens.
        sent.attachments.forEach { files.delete(it.path) }
        publish()
    }

    // ── Synchronisation ──────────────────────────────────────────────────────

    private suspend fun refresh(token: String) {
        // La liste et l'apparence sont chargées en parallèle, hors du verrou.
        val (server, remoteLook) = coroutineScope {
            val look = async { lookAppearance(token) }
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
            ideas = (ideas.filter { it.isLocal } +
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
                store.put(KEY_APPEARANCE, json.encodeToString(Appearance.serializer(), remoteLook))
                _state.update { it.copy(appearance = remoteLook) }
            }
            if (!_state.value.loaded) {
                store.put(KEY_LOADED, "1")
                _state.update { it.copy(loaded = true) }
            }
            publish()
        }
    }

    // ── Edition ──────────────────────────────────────────────────────────────

    fun loadDraft(): String = store.get(KEY_DRAFT) ?: ""

    /** Un brouillon vide efface la clé. */
    fun saveDraft(text: String) {
        // Any blank text, not only empty, removes the key, and loadDraft then returns "".
        store.put(KEY_DRAFT, text.ifBlank { null })
    }

    /**
     * Ids without a mapping are returned unchanged.
     */
    private fun resolve(id: String) = remapped[id] ?: id
    fun currentId(id: String) = resolve(id)
    fun current(id: String) = _state.value.ideas.find { it.id == resolve(id) }

    /**
     * Thread view from the server. Null without a session, for ideas that
     * exist only locally, or when loading fails.
     */
    suspend fun thread(id: String): ThreadView? {
        val token = _state.value.session?.token ?: return null
        val serverId = resolve(id)
        if (serverId.startsWith(Idea.LOCAL_PREFIX)) return null
        val view = runCatching { api.thread(token, serverId, seen = true) }
            .getOrNull() ?: return null
        stateLock.withLock {
            // Opening an unread thread clears its unread mark and takes over the label.
            if (ideas.any { it.id == serverId && it.threadUnread }) {
                ideas = ideas.map {
                    if (it.id == serverId) it.copy(threadLabel = view.label, threadUnread = false) else it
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

    // -------- Relay + voice --------

    /**
     * Long-poll for replies and advance the stored cursor. Returns the new
     * replies; empty without a session or when the call fails.
     */
    suspend fun replies(waitSeconds: Int, client: String): List<ReplyNotice> {
        val token = _state.value.session?.token ?: return emptyList()
        val got = runCatching {
            api.replies(token, store.get(REPLY_CURSOR), waitSeconds, client)
        }.getOrElse { return emptyList() }
        // The cursor is saved before the refresh runs, so a failed refresh does not cause these
        // replies to be fetched again. A null cursor keeps the stored one.
        got.cursor?.let { store.put(REPLY_CURSOR, it) }
        if (got.notices.isNotEmpty()) {
            // Pull the replied ideas into local state; a failed refresh is ignored.
            runCatching { refresh(token) }
            // The buffer holds sixteen ids. With no collector, or a full buffer, tryEmit drops the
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
        val backendId = ideaId?.let { resolve(it) }?.takeIf { !it.startsWith(Idea.LOCAL_PREFIX) }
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
            store.put(KEY_IDEAS, json.encodeToString(ideasSerializer, ideas))
            store.put(KEY_OUTBOX, json.encodeToString(outboxSerializer, outbox))
        }
        // Ops aimed at "~appearance" never mark an idea as pending.
        val pending = outbox.mapNotNullTo(HashSet()) { op ->
            op.targetId.takeIf { it != OutboxOp.APPEARANCE_TARGET }
        }
        _state.update { it.copy(ideas = ideas, pendingIds = pending) }
        // Hand the first eight ideas to the listener.
        listener.onPadChanged(ideas.take(WIDGET_ROWS))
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

	companion object {
		/** Wake-ups allowed for the first load, and their delay bounds. */
		const val FIRST_LOAD_RETRIES = 6
		const val FIRST_LOAD_RETRY_MS = 2_000L
		const val FIRST_LOAD_RETRY_MAX_MS = 30_000L

		/** Rows shown in the widget. */
		const val WIDGET_ROWS = 8

		/**
		 * These are persisted store keys. Renaming one leaves the data saved under the old key
		 * unread.
		 */
		const val KEY_IDEAS = "cybetra.ideas"
		const val KEY_OUTBOX = "cybetra.outbox"
		const val KEY_DRAFT = "cybetra.draft"
		const val KEY_APPEARANCE = "cybetra.appearance"
		const val KEY_DEVICE = "cybetra.device"

		/** Preference key for the reply cursor. */
		const val REPLY_CURSOR = "cybetra.replyCursor"

		/** Set once this account has loaded a board; on launch it counts as loaded even when the board is empty. */
		const val KEY_LOADED = "cybetra.loaded"
		const val UNDO_WINDOW_MS = 7_000L

		/** Allowed status values. */
		val STATUSES = listOf("open", "in_progress", "done")
	}
}
