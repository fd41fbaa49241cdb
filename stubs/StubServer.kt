/*
 * Every request runs on the cached thread pool, is parsed into a Call and routed under one
 * ReentrantLock, so the in-memory maps change for one request at a time. The threads long poll
 * waits on that lock's condition, which frees the lock until an agent post signals it. A route
 * returns a JsonElement sent as data with status 200, returns null when it has answered the
 * exchange itself, or throws Fail for an error status; an IllegalArgumentException becomes 400.
 * Ids come from one counter seeded with the start time, and all state lives only in this object
 * between start and stop.
 */
package app.cybetra.stub

import app.cybetra.api.*
import app.cybetra.core.AppAd
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.imageio.ImageIO
import kotlin.concurrent.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * A STAND-IN for Cybetra's server, for running and testing the app on this machine: not the real
 * service. In memory only (everything is gone when it stops), on the JDK's HttpServer, written
 * from HttpPadApi's calls: the same /api/v1 paths, JSON fields, `{"data": …}` envelope and
 * `{"error": "…"}` statuses. Sign-in, search by meaning and ads are plain stand-ins.
 *
 * Start: `main(port, accountsFile?)` on 127.0.0.1; accounts come from stubs/accounts.txt
 * (`email password` lines; a `+ text` line gives the account above a public idea). Ads come
 * from ads.json beside the accounts file. In tests: `StubServer().start()` returns the port.
 *
 * Stub-only endpoints (not in HttpPadApi):
 * - `POST /stub/ideas/{id}/agent` with `{"body": "…", "agent": "Claude"}`: posts an agent's
 *   message into the idea's thread, as a coding agent would; the owner's replies long-poll
 *   wakes with it. No token needed.
 * - `GET /stub/files/{id}` (uploads served back) and `GET /stub/png/{rrggbb}.png` (a solid
 *   placeholder image, used by the ads).
 * - `GET /link?code=…` and its form's `POST /link`: the browser page that approves a device link.
 */
class StubServer(
    private val accountsFile: File = File("stubs/accounts.txt"),
    private val adsFile: File = File(accountsFile.absoluteFile.parentFile, "ads.json"),
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val lock = ReentrantLock()
    /** Signalled on every new agent message, waking the replies long-polls. */
    private val changed = lock.newCondition()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()
    private val links = HashMap<String, Link>()
    private val ideas = LinkedHashMap<String, Item>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val notices = ArrayList<Pair<Account, ReplyDto>>()
    private val adCounts = sortedMapOf<String, Int>()
    private val reports = ArrayList<String>()
    private var ads = emptyList<AppAd>()
    private var adTurn = 0
    private var seq = 0L

    /** Starts on 127.0.0.1:[port] (0 picks a free one) and returns the bound port. */
    fun start(port: Int = 0): Int {
        load()
        // What this run makes counts on from its start time, so no id repeats one an earlier run gave out.
        seq = System.currentTimeMillis()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool().also { http.executor = it }
        http.createContext("/") { ex -> ex.use { handle(Call(it)) } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    private fun load() {
        accountsFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            if (line.startsWith("+")) {
                // Seeded an hour ago, in file order.
                val at = System.currentTimeMillis() - 3_600_000L + seq * 1000L
                add(Item(next("i"), accounts.last(), line.drop(1).trim(), emptyList(), "public", at))
            } else {
                val (email, password) = line.split(Regex("\\s+"), 2)
                accounts += Account(next("u"), email, password)
            }
        }
        ads = if (adsFile.exists()) json.decodeFromString(adsFile.readText()) else emptyList()
    }

    private fun next(prefix: String) = "$prefix${++seq}"

    private fun add(item: Item) = item.also { ideas[it.id] = it }

    private fun handle(c: Call) {
        try {
            val data = lock.withLock { route(c) } ?: return
            c.send(200, json.encodeToString(JsonObject.serializer(), JsonObject(mapOf("data" to data))))
        } catch (f: Fail) {
            c.send(f.status, """{"error":${json.encodeToString(f.message)}}""")
        } catch (e: IllegalArgumentException) { // bad JSON bodies (SerializationException) too
            c.send(400, """{"error":"Bad request"}""")
        }
    }

    /** The answer's `data`, or null when [c] was answered already (pages, files). */
    private fun route(c: Call): JsonElement? = when {
        c.on("POST auth/login") -> {
            val l = c.read<LoginDto>()
            val a = accounts.find { it.email.equals(l.email, true) && it.password == l.password }
                ?: throw Fail(401, "Wrong email or password")
            enc(TokenDto(mint(a), a.user))
        }
        c.on("POST auth/tokens") -> c.me.let { c.read<NameDto>(); enc(MintedDto(mint(it))) }
        c.on("DELETE auth/tokens/current") -> c.me.let { tokens.remove(c.token); ok }
        c.on("GET me") -> c.me.let { JsonObject(enc(MeDto(it.user)).jsonObject + enc(it.look).jsonObject) }
        c.on("PATCH me") -> c.me.let { a ->
            val p = c.read<LookPatchDto>()
            a.look = LookDto(brandTheme = p.brandTheme, appearance = p.appearance, privateMode = p.privateMode)
            enc(a.look)
        }
        c.on("DELETE me") -> c.me.let { a ->
            if (c.read<ConfirmDto>().confirm != "DELETE") throw Fail(400, "Type DELETE to confirm")
            accounts -= a
            tokens.values.removeAll { it == a }
            ideas.values.removeAll { it.owner == a }
            ok
        }
        c.on("GET me/blocks") -> c.me.let { a ->
            enc(BlocksDto(accounts.filter { it.id in a.blocks }.map { BlockedDto(it.id, it.name, it.username) }))
        }

        c.on("POST auth/device") -> {
            c.read<ClientDto>()
            val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("").chunked(4).joinToString("-")
            val link = Link(UUID.randomUUID().toString(), userCode)
            links[link.deviceCode] = link
            enc(LinkDto(link.deviceCode, link.userCode, "/link?code=${link.userCode}", interval = 1, expiresIn = 600))
        }
        c.on("POST auth/device/poll") -> {
            val link = links[c.read<DeviceCodeDto>().deviceCode]
            val now = System.currentTimeMillis()
            when {
                link == null || now > link.expires -> throw Fail(410, "This link has expired")
                now - link.polled < 500 -> throw Fail(429, "Slow down")
                // 202, 410 and 429 are poll states to HttpPadApi, not errors.
                link.token == null -> { link.polled = now; throw Fail(202, "Waiting for approval") }
                else -> { links -= link.deviceCode; enc(TokenDto(link.token!!, tokens.getValue(link.token!!).user)) }
            }
        }
        c.on("GET link") -> c.page(200, approveForm(c.query["code"].orEmpty(), ""))
        c.on("POST link") -> {
            val f = c.form()
            val link = links.values.find { it.userCode.equals(f["code"]?.trim(), true) && System.currentTimeMillis() < it.expires }
            val a = accounts.find { it.email.equals(f["email"]?.trim(), true) && it.password == f["password"] }
            when {
                link == null -> c.page(404, approveForm("", "No such code, or it has expired."))
                a == null -> c.page(401, approveForm(link.userCode, "Wrong email or password."))
                else -> { link.token = mint(a); c.page(200, "<p>Approved. You can go back to Cybetra.</p>") }
            }
        }

        c.on("GET ideas") -> c.me.let { a ->
            val q = c.query["q"]?.trim().orEmpty()
            var mine = ideas.values.filter { it.owner == a }.sortedByDescending { it.updatedAt }
            if (q.isNotEmpty()) mine = if (c.query["semantic"] == "true") byMeaning(mine, q) else {
                val want = q.lowercase().split(Regex("\\s+"))
                mine.filter { i -> want.all { it in i.body.lowercase() } }
            }
            val limit = c.query["limit"]?.toIntOrNull() ?: 100
            val page = c.query["page"]?.toIntOrNull() ?: 1
            enc(mine.drop((page - 1) * limit).take(limit).map { it.dto() })
        }
        c.on("POST ideas") -> c.me.let { a ->
            val n = c.read<CreateDto>()
            val media = n.images.orEmpty().map { url ->
                val mime = uploads[url.substringAfterLast('/')]?.first.orEmpty()
                MediaDto(if (mime.startsWith("video/")) "video" else "image", url)
            } + listOfNotNull(n.voiceNoteUrl?.let { MediaDto("audio", it) })
            enc(add(Item(next("i"), a, n.body, media, n.visibility, System.currentTimeMillis())).dto())
        }
        c.on("PATCH ideas/*") -> c.mine(c.seg[1]).let { i ->
            val p = c.read<IdeaPatch>()
            p.body?.let { i.body = it }
            p.status?.let { i.status = it }
            p.visibility?.let { i.visibility = it }
            i.updatedAt = System.currentTimeMillis()
            enc(i.dto())
        }
        c.on("DELETE ideas/*") -> c.mine(c.seg[1]).let { ideas -= it.id; ok }
        c.on("POST ideas/*/fork") -> c.me.let { a ->
            val from = ideas[c.seg[1]]?.takeIf { it.owner == a || it.visibleTo(a) } ?: throw Fail(404, "Not found")
            enc(add(Item(next("i"), a, from.body, from.media, "private", System.currentTimeMillis())).dto())
        }

        c.on("POST uploads") -> c.me.let {
            val ct = c.ex.requestHeaders.getFirst("Content-Type").orEmpty()
            enc(UploadDto(c.host + keep(filePart(c.body, ct.substringAfter("boundary=").trim('"')))))
        }
        c.on("POST uploads/video") -> c.me.let {
            enc(UploadDto(c.host + keep(c.ex.requestHeaders.getFirst("Content-Type").orEmpty() to c.body)))
        }
        c.on("GET stub/files/*") -> (uploads[c.seg[2]] ?: throw Fail(404, "Not found"))
            .let { (mime, bytes) -> c.send(200, bytes, mime); null }
        c.on("GET stub/png/*") -> c.send(200, png(c.seg[2].removeSuffix(".png").toInt(16)), "image/png").let { null }

        c.on("GET public/feed") -> {
            val viewer = c.token?.let { c.me }
            val shown = ideas.values.filter { it.visibleTo(viewer) }
                .sortedByDescending { if (c.query["sort"] == "top") it.likes.size.toLong() else it.createdAt }
            val page = c.query["page"]?.toIntOrNull() ?: 1
            enc(FeedDto(shown.drop((page - 1) * 20).take(20).map { it.card(viewer) }, hasMore = shown.size > page * 20))
        }
        c.on("POST public/feed/*/like") || c.on("DELETE public/feed/*/like") -> c.me.let { a ->
            val i = c.public(c.seg[2], a)
            if (c.method == "POST") i.likes += a.id else i.likes -= a.id
            enc(i.card(a))
        }
        c.on("POST public/feed/*/report") -> c.me.let { a ->
            val r = c.read<ReportDto>()
            reports += "${c.public(c.seg[2], a).id} by ${a.email}: ${r.reason} ${r.note.orEmpty()}"
            println("report ${reports.last()}")
            ok
        }
        c.on("POST users/*/block") || c.on("DELETE users/*/block") -> c.me.let { a ->
            if (c.method == "POST") a.blocks += c.seg[1] else a.blocks -= c.seg[1]
            ok
        }

        c.on("GET ideas/*/thread") -> c.mine(c.seg[1]).let { i ->
            if (c.query["seen"] == "1") i.unread = false
            enc(i.thread())
        }
        c.on("POST ideas/*/thread") -> c.mine(c.seg[1]).let { i ->
            i.messages += ThreadMessageDto(next("m"), "user", null, c.read<BodyDto>().body, null, iso(System.currentTimeMillis()))
            enc(i.thread())
        }
        c.on("POST stub/ideas/*/agent") -> {
            val i = ideas[c.seg[2]] ?: throw Fail(404, "Not found")
            val p = c.read<AgentPost>()
            i.messages += ThreadMessageDto(next("m"), "agent", p.agent, p.body, null, iso(System.currentTimeMillis()))
            i.unread = true
            notices += i.owner to ReplyDto(NoticeDto(i.id, i.title, p.body, "reply"))
            changed.signalAll()
            enc(i.thread())
        }
        c.on("GET threads") -> c.me.let { a ->
            // Long poll: replies after the cursor (an index into the notices), waiting up to `wait` seconds for one.
            val after = c.query["after"]?.toIntOrNull() ?: 0
            var left = TimeUnit.SECONDS.toNanos(c.query["wait"]?.toLongOrNull() ?: 0)
            while (left > 0 && notices.drop(after).none { it.first == a }) left = changed.awaitNanos(left)
            enc(RepliesDto(notices.drop(after).filter { it.first == a }.map { it.second }, notices.size.toString()))
        }

        c.on("GET relay/events") -> c.me.let { a ->
            val id = c.query["device"] ?: return@let enc(RelayDto())
            val d = a.desktops.getOrPut(id) { Desktop(id) }
            d.name = c.query["name"].orEmpty()
            d.os = c.query["os"].orEmpty()
            d.agents = c.query["agents"].orEmpty().split(',').filter { it.isNotBlank() }
            d.seen = System.currentTimeMillis()
            enc(RelayDto(d.inbox.toList())).also { d.inbox.clear() }
        }
        c.on("POST relay/listen") -> c.me.let { a ->
            val l = c.read<ListenDto>()
            // Desktops seen in the last two minutes (only the one asked for, if any).
            val near = a.desktops.values
                .filter { System.currentTimeMillis() - it.seen < 120_000 && (l.deviceId == null || it.id == l.deviceId) }
            val ready = near.filter { it.agents.isNotEmpty() }
            when {
                near.isEmpty() -> enc(ListenPlanDto("none", "Open Cybetra on your computer first"))
                ready.isEmpty() -> enc(ListenPlanDto("update", "Install a coding agent on ${near.first().name} first"))
                ready.size > 1 -> enc(ListenPlanDto("choose", "Pick a computer", ready.map {
                    DesktopChoiceDto(it.id, it.name, it.agents.first(), "${it.name} · ${it.os}")
                }))
                else -> ready.first().let { d ->
                    d.inbox += RelayMessageDto(next("r"), "listen", l.ideaId.orEmpty(), d.agents.first())
                    enc(ListenPlanDto("start", "Sent to ${d.name}"))
                }
            }
        }

        c.on("GET ads") -> enc(AdEnvelope(ads.getOrNull(adTurn++ % ads.size.coerceAtLeast(1))?.let { ad ->
            ad.copy(image = ad.image?.let { c.host + it }, brandIcon = ad.brandIcon?.let { c.host + it })
        }))
        c.on("POST ads/event") -> {
            val e = c.read<AdEventDto>()
            val key = "${e.creativeId} ${e.type}"
            adCounts[key] = (adCounts[key] ?: 0) + 1
            println("ads: " + adCounts.entries.joinToString { "${it.key}=${it.value}" })
            ok
        }
        else -> throw Fail(404, "Not found")
    }

    /**
     * Search by meaning, a plain stand-in: no embeddings here, so ideas are ranked by how many
     * words (3+ letters, a plural "s" dropped) they share with the query; ideas sharing none are left out.
     */
    private fun byMeaning(items: List<Item>, q: String): List<Item> {
        fun words(s: String) = s.lowercase().split(Regex("\\W+")).filter { it.length > 2 }.map { it.removeSuffix("s") }.toSet()
        val want = words(q)
        return items.map { it to (words(it.body) intersect want).size }.filter { it.second > 0 }
            .sortedByDescending { it.second }.map { it.first }
    }

    private fun mint(a: Account): String = "cy_" + UUID.randomUUID().toString().replace("-", "").also { tokens["cy_$it"] = a }

    private fun keep(file: Pair<String, ByteArray>): String = next("f").also { uploads[it] = file }.let { "/stub/files/$it" }

    /** The first part of a multipart body: its content type and bytes (HttpPadApi sends only `file`). */
    private fun filePart(body: ByteArray, boundary: String): Pair<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
        val start = text.indexOf("\r\n\r\n") + 4
        val mime = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(text.substring(0, start))?.groupValues?.get(1)
        return (mime ?: "application/octet-stream") to body.copyOfRange(start, text.indexOf("\r\n--$boundary", start))
    }

    private fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        ImageIO.write(img, "png", out)
    }.toByteArray()

    private fun approveForm(code: String, error: String) = """
        <h3>Link a Cybetra app</h3><p style="color:#b00">$error</p>
        <form method="post" action="/link">
        <p><input name="code" placeholder="Code" value="$code"></p><p><input name="email" placeholder="Email"></p>
        <p><input name="password" type="password" placeholder="Password"></p><button>Approve</button></form>
    """.trimIndent()

    private val ok: JsonElement = JsonObject(emptyMap())

    private inline fun <reified T> enc(value: T): JsonElement = json.encodeToJsonElement(value)

    private inner class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val seg = ex.requestURI.path.removePrefix("/api/v1/").trim('/').split('/')
        val query = params(ex.requestURI.rawQuery)
        val body: ByteArray by lazy { ex.requestBody.readBytes() }
        /** Where the app reached this stand-in, so the URLs handed out load from it as they are. */
        val host get() = "http://" + ex.requestHeaders.getFirst("Host")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me: Account get() = tokens[token] ?: throw Fail(401, "Please sign in")

        fun on(route: String): Boolean {
            val (m, p) = route.split(' ')
            val want = p.split('/')
            return m == method && want.size == seg.size && want.indices.all { want[it] == "*" || want[it] == seg[it] }
        }

        inline fun <reified T> read(): T = json.decodeFromString(body.decodeToString())

        fun form() = params(body.decodeToString())

        fun mine(id: String): Item = ideas[id]?.takeIf { it.owner == me } ?: throw Fail(404, "Not found")

        fun public(id: String, a: Account): Item = ideas[id]?.takeIf { it.visibleTo(a) } ?: throw Fail(404, "Not found")

        fun page(status: Int, html: String): JsonElement? {
            val doc = "<!doctype html><title>Cybetra</title><body style=\"font-family:sans-serif\">$html"
            send(status, doc.toByteArray(), "text/html; charset=utf-8")
            return null
        }

        fun send(status: Int, text: String) = send(status, text.toByteArray(), "application/json")

        fun send(status: Int, bytes: ByteArray, type: String) {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    }

    private class Fail(val status: Int, override val message: String) : Exception(message)

    private class Account(val id: String, val email: String, val password: String) {
        val username = email.substringBefore('@')
        val name = username.replaceFirstChar { it.uppercase() }
        val user get() = UserDto(email, username)
        var look = LookDto()
        val blocks = HashSet<String>()
        val desktops = LinkedHashMap<String, Desktop>()
    }

    private class Desktop(val id: String) {
        var name = ""
        var os = ""
        var agents = emptyList<String>()
        var seen = 0L
        val inbox = ArrayList<RelayMessageDto>()
    }

    private class Link(val deviceCode: String, val userCode: String) {
        val expires = System.currentTimeMillis() + 600_000
        var polled = 0L
        var token: String? = null
    }

    private class Item(
        val id: String,
        val owner: Account,
        var body: String,
        val media: List<MediaDto>,
        var visibility: String,
        val createdAt: Long,
    ) {
        var updatedAt = createdAt
        var status = "open"
        var unread = false
        val likes = HashSet<String>()
        val messages = ArrayList<ThreadMessageDto>()
        // Only a reply notice's heading: the app sends no title, so ideas and cards are answered without one.
        val title get() = body.lineSequence().first().take(80)
        private val agent get() = messages.lastOrNull { it.from == "agent" }?.agent

        fun visibleTo(viewer: Account?) = visibility == "public" && (viewer == null || owner.id !in viewer.blocks)

        fun dto() = IdeaDto(
            id = id, body = body, createdAt = iso(createdAt), updatedAt = iso(updatedAt),
            media = media, status = status, visibility = visibility,
            thread = ThreadBriefDto(messages.size, agent, unread, messages.lastOrNull()?.createdAt),
        )

        fun thread() = ThreadDto(messages.toList(), label = agent)

        fun card(viewer: Account?) = CardDto(
            id, body = body, snippet = body.take(140), author = AuthorDto(owner.id, owner.name, owner.username),
            photoUrl = media.firstOrNull { it.kind == "image" }?.url,
            voiceNoteUrl = media.firstOrNull { it.kind == "audio" }?.url,
            likes = likes.size, liked = viewer?.id in likes, mine = viewer == owner,
            comments = messages.size, createdAt = iso(createdAt), path = "/ideas/$id",
        )
    }

    /** Only one of the fields comes in each PATCH ideas/{id}. */
    @Serializable
    private class IdeaPatch(val body: String? = null, val status: String? = null, val visibility: String? = null)

    @Serializable
    private class AgentPost(val body: String, val agent: String = "Agent")
}

private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

/** `<port> [accounts file]`: serves on 127.0.0.1:<port> until killed. */
fun main(args: Array<String>) {
    val port = StubServer(args.getOrNull(1)?.let(::File) ?: File("stubs/accounts.txt")).start(args[0].toInt())
    println("Cybetra stub server on http://127.0.0.1:$port (set CYBETRA_ORIGIN to this)")
}
