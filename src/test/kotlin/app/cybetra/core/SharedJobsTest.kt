/*
 * Covers features shared beyond one user: the community feed with like, report, fork and block,
 * idea threads with agent replies, listen mode handed to a desktop, and ads. Flows such as
 * replySent and replyArrived are subscribed before the action that emits on them. Wrapped PadApi
 * objects record calls made in the background so the tests can wait on them.
 */
package app.cybetra.core

import java.util.Collections
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs shared with others: the community board, threads with agents, listen mode, ads. */
class SharedJobsTest {
    @Test
    fun `community feed, like, report, fork and block`() = stubbed {
        // A Pad that never signed in still gets the top feed, three ideas on page 1.
        assertEquals(3, pad().community("top", 1)!!.ideas.size, "the feed loads signed out too")
        val pad = signedIn()
        val first = pad.community("new", 1)!!.ideas.first()
        assertEquals("Sam", first.authorName)
        // Liking returns the new count and flag; unliking brings the count back to zero.
        assertEquals(1 to true, pad.like(first.id, true)!!.let { it.likes to it.liked })
        assertEquals(0, pad.like(first.id, false)!!.likes)
        assertTrue(pad.report(first.id, "spam", "  looks copied "))
        val fork = pad.fork(first.id)!!
        assertEquals(first.body, pad.current(fork.id)!!.body)
        // Blocking the author hides their ideas, so the new feed comes back empty.
        assertTrue(pad.block(first.authorId!!, true))
        assertEquals(listOf("sam"), pad.blocked()!!.map { it.username })
        assertEquals(emptyList<Any>(), pad.community("new", 1)!!.ideas)
    }

    @Test
    fun `reply in a thread, an agent's answer arrives through replies, the cursor is kept`() = stubbed {
        val store = MemStore()
        val secrets = MemSecrets()
        val pad = signedIn(store, secrets)
        val id = pad.saved("Ask an agent about the tripod")
        // UNDISPATCHED runs each collector up to its first suspension at once, so both are
        // listening before reply emits.
        val sent = scope.async(start = UNDISPATCHED) { pad.replySent.first() }
        val arrived = scope.async(start = UNDISPATCHED) { pad.replyArrived.first() }
        assertTrue(pad.reply(id, "Can you sketch the hinge?"))
        assertEquals(id, sent.await())

        // replies is started before the agent answers, and its result must hold the idea once the
        // answer is posted.
        val poll = scope.async { pad.replies(5, "desktop") }
        assertEquals(200, agentSays(id, "Sketch is on the branch").status.value)
        assertEquals(listOf(id), poll.await().map { it.ideaId })
        assertEquals(id, withTimeout(5_000) { arrived.await() })
        // The arrival marks the thread unread; opening it with thread returns both messages and
        // the agent label, and clears the flag.
        assertTrue(pad.current(id)!!.threadUnread)
        val view = pad.thread(id)!!
        assertEquals(listOf("Can you sketch the hinge?", "Sketch is on the branch"), view.messages.map { it.body })
        assertEquals("Claude", view.label)
        assertFalse(pad.current(id)!!.threadUnread)
        // A new Pad on the same store gets no replies back, so the read position was persisted.
        assertEquals(emptyList<Any>(), pad(store, secrets).apply { start() }.replies(0, "desktop"), "seen replies stay seen")
    }

    @Test
    fun `listen starts on a desktop that reported in, and says so offline`() = stubbed {
        val pad = signedIn()
        val id = pad.saved("Build the hinge")
        // With no desktop reported yet, listen answers needsDesktop.
        assertTrue(pad.listen(id).needsDesktop)
        val desk = DesktopReport("d1", "Workbench", "Linux", listOf("claude"))
        // The first report gets no handoffs; after listen starts, the next report carries a listen
        // handoff for the idea.
        assertEquals(emptyList<Any>(), pad.handoffs(desk))
        assertTrue(pad.listen(id).started)
        assertEquals(listOf("listen" to id), pad.handoffs(desk).map { it.kind to it.ideaId })
        offline = true
        // Offline, listen reports the outcome "error" instead of throwing.
        assertEquals("error", pad.listen(id).outcome)
    }

    @Test
    fun `an ad is fetched with its image, an impression counts once, a click each time`() = stubbed {
        val events = Collections.synchronizedList(ArrayList<String>())
        // Wraps the api to record each ad event as id and type, since Ads sends them from its own
        // scope.
        val counted = object : PadApi by api {
            override suspend fun adEvent(creativeId: String, placement: String, type: String) {
                api.adEvent(creativeId, placement, type).also { events += "$creativeId $type" }
            }
        }
        val ads = Ads(counted, scope, "desktop")
        ads.start()
        val ad = withTimeout(5_000) { ads.current.filterNotNull().first() }
        assertEquals("image/png", get(ad.image!!).headers["Content-Type"])
        // Two shown calls and one click: the test waits for two events, then pauses briefly so a
        // second impression would have time to appear; sorting removes any dependence on send
        // order.
        ads.shown(ad); ads.shown(ad); ads.clicked(ad)
        withTimeout(5_000) { while (events.size < 2) delay(10) }
        delay(100)
        assertEquals(listOf("${ad.id} click", "${ad.id} impression"), events.sorted())
    }
}
