package app.cybetra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Owns the device's pad state: the local ideas, the outbox of ops waiting for the server,
 * and the settings and session the views observe.
 */
class Pad(
	private val api: PadApi,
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

	private val json = Json { configureJson(this) }
	private val ideasSerializer = ListSerializer(Idea.serializer())
	private val outboxSerializer = ListSerializer(OutboxOp.serializer())

	/** Guards [ideas] and [outbox] against concurrent ops. */
	private val stateLock = Mutex()

	/** Keeps two flushes from running at once. */
	private val syncLock = Mutex()

	private var ideas = listOf<Idea>()
	private var outbox = listOf<OutboxOp>()

	/** The in-flight flush, if any. */
	private var syncJob: Job? = null

	/** The pending backoff wake-up. */
	private var retryJob: Job? = null

	/** Retries spent on the first load. */
	private var firstLoadRetries = 0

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
	private var threadOnScreen: String? = null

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
			ideas = decodeList(store.get(KEY_IDEAS), ideasSerializer)
			outbox = decodeList(store.get(KEY_OUTBOX), outboxSerializer)
			_state.update {
				it.copy(
					session = secrets.load(),
					appearance = decode(store.get(KEY_APPEARANCE), Appearance.serializer())
						?: Appearance(),
					device = decode(store.get(KEY_DEVICE), DeviceSettings.serializer())
						?: DeviceSettings(),
					hydrated = true,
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
			id = "local-${randomId()}",
			text = trimmed,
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
