/*
 * Builds the fixture every test shares: in-memory stores, a StubServer on a loopback port, an
 * OkHttp-backed Ktor client that can be cut off, and the HttpPadApi and coroutine scope each Pad
 * uses. stubbed wraps a test in a fresh StubPads and closes it afterwards. The Pad extensions let
 * tests wait on state, read the token, save through sync and catch the ApiException a call throws.
 */
package app.cybetra.core

import app.cybetra.api.HttpPadApi
import app.cybetra.stub.StubServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Interceptor
import org.junit.jupiter.api.Assertions.assertInstanceOf

class MemStore : KeyValueStore {
    /**
     * ConcurrentHashMap because the pad writes from coroutines on the IO dispatcher while the test
     * reads; putting null removes the key.
     */
    private val map = ConcurrentHashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun put(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
}

class MemSecrets : SecretStore {
    /**
     * Volatile so a session saved from a background coroutine is seen by the test thread.
     */
    @Volatile var session: Session? = null
    override fun load() = session
    override fun save(session: Session) { this.session = session }
    override fun clear() { session = null }
}

const val DEMO = "demo@cybetra.test"
const val DEMO_PASS = "demo-pass"

/** A fresh server stand-in on loopback, and the app's HTTP client to it, which can be cut off with [offline]. */
class StubPads : AutoCloseable {
    private val stub = StubServer()
    /**
     * start returns the bound port, which forms the origin used by the api and by tests building
     * URLs.
     */
    val origin = "http://127.0.0.1:${stub.start()}"
    @Volatile var offline = false
    val client = HttpClient(OkHttp) {
        // Every request passes this interceptor; with offline set it throws IOException before any
        // network call, as a lost connection would.
        engine { addInterceptor(Interceptor { if (offline) throw IOException("offline") else it.proceed(it.request()) }) }
    }
    val api = HttpPadApi(origin, client)
    /**
     * SupervisorJob keeps one failed Pad coroutine from cancelling the others; close cancels the
     * whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * files is passed only when given, so otherwise Pad's own default applies.
     */
    fun pad(store: KeyValueStore = MemStore(), secrets: SecretStore = MemSecrets(), files: LocalFiles? = null) =
        if (files == null) Pad(api, store, secrets, scope, "desktop", System::currentTimeMillis)
        else Pad(api, store, secrets, scope, "desktop", System::currentTimeMillis, files = files)

    /** A started Pad signed in by password, its first load landed. */
    suspend fun signedIn(store: KeyValueStore = MemStore(), secrets: SecretStore = MemSecrets(), files: LocalFiles? = null): Pad =
        pad(store, secrets, files).also {
            it.start()
            it.signIn(SignIn(api, "test").withPassword(DEMO, DEMO_PASS))
            it.until { s -> s.loaded }
        }

    /** The stub-only endpoint a coding agent would use to answer in an idea's thread. */
    suspend fun agentSays(ideaId: String, body: String): HttpResponse = client.post("$origin/stub/ideas/$ideaId/agent") {
        // Posts as the agent named Claude, the label the thread test later expects.
        contentType(ContentType.Application.Json); setBody("""{"body":"$body","agent":"Claude"}""")
    }

    suspend fun get(url: String): HttpResponse = client.get(url)

    /**
     * The scope goes first so no coroutine keeps calling the client, then the client, then the
     * server.
     */
    override fun close() { scope.cancel(); client.close(); stub.stop() }
}

/**
 * runBlocking runs the suspend body on the test thread; use closes the fixture even when an
 * assertion fails.
 */
fun stubbed(block: suspend StubPads.() -> Unit) = StubPads().use { runBlocking { it.block() } }

/**
 * Returns the first state matching cond, the current one included, or fails after 8 seconds.
 */
suspend fun Pad.until(cond: (PadState) -> Boolean): PadState = withTimeout(8_000) { state.first(cond) }

/**
 * Throws if the pad has no session.
 */
val Pad.token: String get() = state.value.session!!.token

/** Captures [text] and syncs it; returns the id the server gave it. */
suspend fun Pad.saved(text: String): String = capture(text)!!.let { sync(); currentId(it.id) }

/** The ApiException [block] fails with. */
suspend fun refused(block: suspend () -> Unit): ApiException = assertInstanceOf(ApiException::class.java, runCatching { block() }.exceptionOrNull())
