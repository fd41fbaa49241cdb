/*
 * Checks the rules Pad's jobs rest on: a 401 ending the session without dropping queued work, the
 * outbox surviving offline periods and restarts, the first load retrying by itself, and a slow
 * sync not overwriting a newer local change. Tests follow the pad only through its state flow via
 * until, or through a wrapped PadApi that signals and delays.
 */
package app.cybetra.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** The rules the jobs rest on. */
class PadRulesTest {
    @Test
    fun `a 401 ends the session and keeps what waits`() = stubbed {
        val secrets = MemSecrets()
        val pad = signedIn(secrets = secrets)
        // The key is revoked behind the pad's back, so the capture's push meets a 401.
        api.revoke(pad.token)
        val idea = pad.capture("after the key was revoked")!!
        pad.until { it.session == null }
        // The session is gone from secrets, yet the capture stays pending.
        assertNull(secrets.load())
        assertEquals(setOf(idea.id), pad.state.value.pendingIds)
    }

    @Test
    fun `offline keeps the outbox, across a restart, until the server is back`() = stubbed {
        val store = MemStore()
        val secrets = MemSecrets()
        // The first Pad saves online, then edits and changes status offline; it is never signed
        // out, so store and secrets carry over to the next Pad.
        val id = signedIn(store, secrets).run {
            saved("first words").also {
                offline = true
                edit(it, "second words")
                setStatus(it, "in_progress")
                until { s -> s.sync == SyncState.Offline }
            }
        }
        val next = pad(store, secrets)
        next.start()
        // Syncing while still offline must keep the queued change and its edited body.
        next.sync()
        assertEquals(setOf(id), next.state.value.pendingIds)
        assertEquals("second words", next.current(id)!!.body)

        offline = false
        next.sync()
        // Back online, the edit and the status change both land in one sync and nothing stays
        // pending.
        assertEquals(listOf("second words" to "in_progress"), api.list(next.token).map { it.body to it.status })
        assertEquals(emptySet<String>(), next.state.value.pendingIds)
    }

    @Test
    fun `the first load is retried on its own once the server can be reached`() = stubbed {
        val session = SignIn(api, "test").withPassword(DEMO, DEMO_PASS)
        api.create(session.token, "already on the server", "web")
        val pad = pad().apply { start() }
        offline = true
        pad.signIn(session)
        // The load fails offline, so loaded stays false; sync is never called after this, so ideas
        // arriving later show the pad retried on its own.
        assertFalse(pad.until { it.sync == SyncState.Offline }.loaded)
        offline = false
        val loaded = pad.until { it.ideas.isNotEmpty() }
        assertEquals(listOf("already on the server") to true, loaded.ideas.map { it.body } to loaded.loaded)
    }

    @Test
    fun `a sync whose list was fetched before a visibility change does not undo it`() = stubbed {
        val fetched = CompletableDeferred<Unit>()
        // Delegates to the real api, but after list it signals that the fetch is done and waits
        // 500 ms before returning, leaving a window for a local change.
        val slow = object : PadApi by api {
            override suspend fun list(token: String, query: String?, limit: Int, semantic: Boolean) =
                api.list(token, query, limit, semantic).also { fetched.complete(Unit); delay(500) }
        }
        val session = SignIn(api, "test").withPassword(DEMO, DEMO_PASS)
        val id = api.create(session.token, "make me public", "web").id
        val pad = Pad(slow, MemStore(), MemSecrets(), scope, "desktop", System::currentTimeMillis).apply { start(); signIn(session) }
        fetched.await()
        // The visibility change lands inside that window; once sync is Idle again the idea must
        // still be public.
        assertTrue(pad.setVisibility(id, true))
        assertTrue(pad.until { it.sync == SyncState.Idle }.ideas.single().isPublic)
    }
}
