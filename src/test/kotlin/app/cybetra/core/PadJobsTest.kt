/*
 * Drives Pad's own jobs end to end over HttpPadApi: offline capture with a photo, folding edits
 * into queued creates, delete with undo, status changes, pins, appearance versus device settings,
 * drafts and server search. The usual pattern is to set offline, act, wait with until for the
 * expected PadState, then clear offline and call sync. Each test then checks both api.list on the
 * server and the pad's local state. Local ids given at capture are mapped to server ids through
 * currentId once sync has run.
 */
package app.cybetra.core

import app.cybetra.platform.DesktopFiles
import io.ktor.client.statement.bodyAsBytes
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The pad's own jobs, through Pad on HttpPadApi against the server stand-in. */
class PadJobsTest {
    @Test
    fun `capture offline, sync later with its photo uploaded`(@TempDir dir: File) = stubbed {
        // DesktopFiles rooted in the temp dir lets the attachment name resolve to a real file
        // there.
        val pad = signedIn(files = DesktopFiles(dir))
        File(dir, "board.png").writeBytes(byteArrayOf(7, 8, 9))
        offline = true
        // Capture trims the body and returns the local idea; while offline its id stays in
        // pendingIds and sync moves to SyncState.Offline.
        val idea = pad.capture("  Whiteboard from the meeting ", listOf(Attachment(MediaKind.Image, "board.png", "image/png")))!!
        assertEquals(setOf(idea.id), pad.until { it.sync == SyncState.Offline }.pendingIds)

        offline = false
        pad.sync()
        val saved = api.list(pad.token).single()
        assertEquals("Whiteboard from the meeting", saved.body)
        // absoluteUrl turns the image URL the server returned into one get can fetch, and the same
        // three bytes must come back.
        assertArrayEquals(byteArrayOf(7, 8, 9), get(pad.absoluteUrl(saved.images.single().url)).bodyAsBytes())
        assertEquals(listOf(saved.id), pad.state.value.ideas.map { it.id })
        // The local id from capture still resolves, through currentId, to the id the server
        // assigned.
        assertEquals(saved.id, pad.currentId(idea.id))
        assertTrue(pad.state.value.pendingIds.isEmpty())
        // After the upload succeeds the pad deletes its local copy of the attachment.
        assertFalse(File(dir, "board.png").exists(), "the sent file is let go")
    }

    @Test
    fun `an edit is folded into the create still queued`() = stubbed {
        val store = MemStore()
        val pad = signedIn(store)
        offline = true
        val idea = pad.capture("first thought")!!
        pad.edit(idea.id, "second thought")
        // Reads the persisted outbox JSON straight from the store: one create op holding the
        // edited text and no separate update op.
        val outbox = store.get(Pad.KEY_OUTBOX)!!
        assertTrue("\"op\":\"create\"" in outbox && "second thought" in outbox && "\"op\":\"update\"" !in outbox, outbox)

        offline = false
        pad.sync()
        assertEquals(listOf("second thought"), api.list(pad.token).map { it.body })
    }

    @Test
    fun `delete then restore within the undo window keeps the idea, a delete let go reaches the server`() = stubbed {
        val pad = signedIn()
        val kept = pad.saved("keep me")
        val dropped = pad.saved("drop me")
        // delete returns the removed idea so it can be handed to restore; until then the id sits
        // in pendingIds.
        val gone = pad.delete(kept)!!
        assertTrue(pad.current(kept) == null && kept in pad.state.value.pendingIds)
        // Restoring before any sync cancels the queued delete, so the idea is back and pendingIds
        // is empty again.
        pad.restore(gone)
        assertEquals(gone, pad.current(kept))
        assertTrue(pad.state.value.pendingIds.isEmpty())

        pad.delete(dropped)
        // Only the second delete is left to sync, so the server keeps just the first idea.
        pad.sync()
        assertEquals(listOf(kept), api.list(pad.token).map { it.id })
    }

    @Test
    fun `set status reaches the server, an unknown status is ignored`() = stubbed {
        val pad = signedIn()
        val id = pad.saved("ship it")
        pad.setStatus(id, "done")
        // "someday" is not a status the pad accepts, so it is ignored and "done" stays, locally
        // and after sync.
        pad.setStatus(id, "someday")
        assertEquals("done", pad.current(id)!!.status)
        pad.sync()
        assertEquals("done", api.list(pad.token).single().status)
    }

    @Test
    fun `a pin follows the idea from its local id to the server's`() = stubbed {
        val store = MemStore()
        val pad = signedIn(store)
        offline = true
        val local = pad.capture("pin me")!!.id
        // Pinned under its local id while offline; after sync the pin must move to the server id,
        // both in state and in the device settings persisted under KEY_DEVICE.
        pad.setPinned(local, true)
        offline = false
        pad.sync()
        val id = pad.currentId(local)
        assertTrue(id != local && pad.isPinned(id))
        assertEquals(listOf(id), pad.state.value.device.pinned)
        assertTrue(id in store.get(Pad.KEY_DEVICE)!!)
        pad.setPinned(id, false)
        assertFalse(pad.isPinned(id))
    }

    @Test
    fun `appearance follows the account, device settings stay on the device`() = stubbed {
        val store = MemStore()
        val secrets = MemSecrets()
        val pad = signedIn(store, secrets)
        val look = Appearance(ColorMode.Dark, "ocean", privateMode = true)
        val device = DeviceSettings(stopKey = "F8", bubbleOpacity = 0.5f)
        pad.setAppearance(look)
        pad.setDeviceSettings(device)
        pad.sync()

        // A new Pad on the same store and secrets reads both back from this device.
        val again = pad(store, secrets).apply { start() }.state.value
        assertEquals(look, again.appearance)
        assertEquals(device, again.device)
        // A Pad with an empty store but the same session acts as another device: appearance comes
        // from the account, while device settings fall back to their defaults.
        val elsewhere = pad(secrets = MemSecrets().apply { save(secrets.session!!) }).apply { start() }.until { it.loaded }
        assertEquals(look, elsewhere.appearance)
        assertEquals(DeviceSettings(), elsewhere.device)
    }

    @Test
    fun `a draft is kept across a new Pad until cleared`() = stubbed {
        val store = MemStore()
        // Each call makes a new Pad on one store, so the draft survives only through the store; a
        // blank draft reads back as an empty string.
        pad(store).saveDraft("half a thought")
        assertEquals("half a thought", pad(store).loadDraft())
        pad(store).saveDraft("   ")
        assertEquals("", pad(store).loadDraft())
    }

    @Test
    fun `search finds ideas by words and by meaning`() = stubbed {
        val pad = signedIn()
        val grocery = pad.saved("Grocery list sorted by aisle")
        pad.saved("A tripod that folds flat")
        val byWords = pad.searchServer("grocery")
        assertEquals(listOf(grocery), byWords.words.map { it.id })
        val byMeaning = pad.searchServer("aisles for a shopping list")
        // For this query the word list stays empty while the meaning list returns the grocery
        // idea.
        assertEquals(emptyList<Any>(), byMeaning.words)
        assertEquals(listOf(grocery), byMeaning.meaning.map { it.id })
        // A blank query returns an empty ServerSearch.
        assertEquals(ServerSearch(), pad.searchServer("  "))
    }
}
