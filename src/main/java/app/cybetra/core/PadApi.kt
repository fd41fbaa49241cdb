package app.cybetra.core

/** The server calls the Pad makes. */
interface PadApi {
    val origin: String

    suspend fun me(token: String): Session?

    suspend fun login(email: String, password: String): Session

    suspend fun mintKey(jwt: String, name: String): String?

    suspend fun startLink(clientName: String): DeviceLink

    suspend fun pollLink(deviceCode: String): LinkPoll

    /** @param semantic search by meaning rather than by keywords. */
    suspend fun list(token: String, query: String? = null, limit: Int = 100, semantic: Boolean = false): List<Idea>

    suspend fun create(token: String, body: String, app: String, images: List<String> = emptyList(), voiceUrl: String? = null): Idea

    /** Uploads one file's bytes. */
    suspend fun upload(token: String, bytes: ByteArray, mime: String, fileName: String): String?

    /** Uploads a video from a local file. Unsupported unless an implementation overrides it. */
    suspend fun uploadVideo(token: String, path: String, mime: String): String? {
        // Unlike the other defaults, this throws rather than returning null, so callers must catch
        // ApiException. 415 is the HTTP Unsupported Media Type status.
        throw ApiException(415, "Videos can't be uploaded from here")
    }

    suspend fun appearance(token: String): Appearance?

    suspend fun setAppearance(token: String, appearance: Appearance)

    suspend fun revoke(token: String)

    /** Fetches an ad for [device]. */
    suspend fun ad(device: String): AppAd?

    suspend fun adEvent(creativeId: String, placement: String, type: String)

    suspend fun deleteAccount(token: String)

    suspend fun update(token: String, id: String, body: String): Idea?

    suspend fun setStatus(token: String, id: String, status: String)

    // Shared-idea calls; the defaults return empty results.
    suspend fun publicFeed(token: String?, sort: String, page: Int): PublicPage = PublicPage(emptyList(), false)

    /**
     * The default returns null, so without an override a like gives the caller no updated
     * PublicIdea.
     */
    suspend fun like(token: String, id: String, liked: Boolean): PublicIdea? = null

    /**
     * Without an override, report, block, setVisibility and reply finish without error and do
     * nothing.
     */
    suspend fun report(token: String, id: String, reason: String, note: String?) {}

    suspend fun block(token: String, userId: String, blocked: Boolean) {}

    suspend fun blocked(token: String): List<BlockedPerson> = emptyList()

    /**
     * Fork also returns null by default rather than a new Idea.
     */
    suspend fun fork(token: String, id: String): Idea? = null

    suspend fun setVisibility(token: String, id: String, visibility: String) {}

    /**
     * Unlike the shared-idea calls around it, delete has no default, so every implementation must
     * supply it.
     */
    suspend fun delete(token: String, id: String)

    /** The thread under an idea. */
    suspend fun thread(token: String, id: String, seen: Boolean): ThreadView = ThreadView(emptyList(), null, null, null, emptyList())

    suspend fun reply(token: String, id: String, body: String) {}

    /** Replies after the [after] cursor. */
    suspend fun replies(token: String, after: String?, waitSeconds: Int, client: String): Replies = Replies(emptyList(), after)

    /** Relay messages waiting for this device. */
    suspend fun relayMessages(token: String, desktop: DesktopReport? = null): List<RelayMessage> = emptyList()

    /** Listens for this device; the default reports that no computer is open. */
    suspend fun listen(token: String, deviceId: String?, ideaId: String?): ListenResult =
        ListenResult("none", "Open Cybetra on your computer first")
}
