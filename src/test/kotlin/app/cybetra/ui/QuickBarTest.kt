/*
 * Drives the capture screen of the whole app through Compose UI tests, each on its own StubPads
 * and pad so no state carries from one test to the next. onPad signs a pad in and saves the seed
 * ideas. It then composes CybetraApp and waits for the capture box before the test body runs,
 * handing that body both the stub and the pad. Test bodies act through the screen, then check the
 * result on the pad's state, through the stub's API or on the screen again. Where a case needs the
 * network gone, they flip the stub's offline flag. Every wait polls for up to 8 seconds, because
 * saving, syncing and drawing can finish after the UI action returns.
 */
package app.cybetra.ui

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.withKeyDown
import app.cybetra.core.Ads
import app.cybetra.core.Attachment
import app.cybetra.core.KeyValueStore
import app.cybetra.core.MediaKind
import app.cybetra.core.MemSecrets
import app.cybetra.core.MemStore
import app.cybetra.core.Pad
import app.cybetra.core.PadApi
import app.cybetra.core.Pictures
import app.cybetra.core.SignIn
import app.cybetra.core.StubPads
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.Dictator
import app.cybetra.core.saved
import app.cybetra.core.token
import app.cybetra.platform.nowMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A device that records (each stop gives a new voice note) and offers 16 pictures at once. */
private object Gadget : DeviceKit by PlainDevice {
    /**
     * Both flags are on, so the photo and recording controls that the tests below click are
     * offered.
     */
    override val canPickImages = true
    override val canRecord = true
    /**
     * Counts finished recordings on this one object, so the first stop gives /v1.m4a and the
     * second /v2.m4a; the record-again test tells the retake from the first take by this number.
     */
    private var voices = 0
    /**
     * Always answers at once with 16 image attachments, /p1.png to /p16.png, one more than the 15
     * the picture-limit test says a box holds, so the screen has to refuse some.
     */
    override fun pickImages(done: (List<Attachment>) -> Unit) = done((1..16).map { Attachment(MediaKind.Image, "/p$it.png", "image/png") })
    /**
     * Reports the recording as started straight away, inside the call.
     */
    override fun startRecording(done: (Boolean) -> Unit) = done(true)
    /**
     * voices is incremented before the path is built, so numbering starts at 1.
     */
    override fun stopRecording(done: (Attachment?) -> Unit) = done(Attachment(MediaKind.Audio, "/v${++voices}.m4a", "audio/mp4"))
}

/**
 * Each test builds its fixtures inside onPad, which closes its StubPads when the test body
 * returns.
 */
@OptIn(ExperimentalTestApi::class)
class QuickBarTest {
    /** The root on a pad signed in to a fresh stand-in, showing QuickBar; [ideas] are saved first. */
    private fun onPad(
        vararg ideas: String, device: DeviceKit = PlainDevice, store: KeyValueStore = MemStore(), ads: ((StubPads) -> Ads)? = null,
        dictator: Dictator? = null, block: ComposeUiTest.(StubPads, Pad) -> Unit,
    ) = StubPads().use { s ->
        val pad = runBlocking { s.signedIn(store).also { p -> ideas.forEach { p.saved(it) } } }
        // Runs inside the use block, so the stub stays open for the whole composition and closes
        // only after block has returned.
        runComposeUiTest {
            // Sign-in talks to the same stub's API as the pad; ads is built from this stub only
            // when a factory is given, otherwise it is null.
            setContent { CybetraApp(pad, SignIn(s.api, "test"), device, ads = ads?.invoke(s), dictator = dictator) }
            // Blocks for up to 8 seconds until the capture box exists, so every test body starts
            // with the pad screen composed.
            waitUntilAtLeastOneExists(hasContentDescription("What's the idea?"), 8_000)
            block(s, pad)
        }
    }

    /**
     * Matches the exact text unless substring is true, and fails with a timeout after 8 seconds.
     */
    private fun ComposeUiTest.shows(text: String, substring: Boolean = false) = waitUntilAtLeastOneExists(hasText(text, substring), 8_000)
    /**
     * Polls condition until it returns true and fails after 8 seconds; conditions read pad state,
     * so they see work the UI started on other coroutines.
     */
    private fun ComposeUiTest.waits(condition: () -> Boolean) = waitUntil(timeoutMillis = 8_000, condition = condition)
    /**
     * The capture field, found by the same content description that onPad waits for.
     */
    private val ComposeUiTest.box get() = onNodeWithContentDescription("What's the idea?")
    /**
     * Types into the box, then presses Enter on the same node, as a keyboard save would.
     */
    private fun ComposeUiTest.enter(text: String) = box.apply { performTextInput(text) }.performKeyInput { pressKey(Key.Enter) }
    /**
     * Inside this class this private member extension wins over the top-level gone, and it matches
     * the whole text only, not a substring.
     */
    private fun ComposeUiTest.gone(text: String) = waits { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * A long press opens the idea's menu, then the item is clicked by its label; onNodeWithText
     * fails if the label matches no node or more than one.
     */
    private fun ComposeUiTest.menu(on: String, item: String) {
        onNodeWithText(on).performTouchInput { longClick() }
        onNodeWithText(item).performClick()
    }
    /**
     * Bodies in the order the pad state lists them, read at the moment of the call.
     */
    private fun Pad.bodies() = state.value.ideas.map { it.body }

    @Test
    fun `Enter and the Save button capture, an empty box saves nothing`() = onPad { _, pad ->
        box.performKeyInput { pressKey(Key.Enter) }
        box.performTextInput("By button")
        onNodeWithContentDescription("Save").performClick()
        enter("By Enter")
        // The later save comes first, so the list is newest first; the exact equality also proves
        // nothing else was saved.
        waits { pad.bodies() == listOf("By Enter", "By button") }
    }

    @Test
    fun `the box keeps its draft and shows it again after a restart`() {
        // One store shared by two onPad runs plays a restart: each run has a new stub and pad, but
        // the draft lives in this store.
        val store = MemStore()
        // The first run ends only once the pad reads the draft back, so the second run cannot
        // begin before the draft is kept.
        onPad(store = store) { _, pad -> box.performTextInput("half a thought"); waits { pad.loadDraft() == "half a thought" } }
        // A new pad over the same store shows the text without any typing.
        onPad(store = store) { _, _ -> shows("half a thought") }
    }

    @Test
    fun `offline, captured ideas wait and the status line says so until they reach the server`() = onPad { s, pad ->
        s.offline = true
        enter("On the train")
        shows("Offline · 1 waiting to sync")
        s.offline = false
        // Sync is run here directly instead of waiting for the app to retry on its own.
        runBlocking { pad.sync() }
        gone("Offline · 1 waiting to sync")
        // Lists through the stub with the pad's token, proving the idea reached the server and not
        // only the pad's state.
        assertEquals(listOf("On the train"), runBlocking { s.api.list(pad.token) }.map { it.body })
    }

    @Test
    fun `the list shows what is worked on, pinned, recent and earlier`() = onPad(*Array(9) { "Idea $it" }) { _, pad ->
        runBlocking { pad.setStatus(pad.state.value.ideas[8].id, "in_progress"); pad.setPinned(pad.state.value.ideas[0].id, true) }
        listOf("Working on", "Pinned", "Recent", "Earlier").forEach { shows(it) }
    }

    @Test
    fun `typing shows matches from the pad and from the server`() = onPad("Umbrella in a bottle") { s, pad ->
        runBlocking { s.api.create(pad.token, "Umbrella stand by the door", "cli") }
        // The query is lower case while both bodies start with a capital, so matching has to
        // ignore case.
        box.performTextInput("umbrella")
        shows("Umbrella in a bottle")
        shows("Umbrella stand by the door")
    }

    @Test
    fun `a pad card draws the whole word highlighted as it is typed letter by letter`() = onPad("Fix the squeaky bedroom door") { _, _ ->
        "bedroom".forEach { box.performTextInput(it.toString()) }
        shows("Already in your pad")
        // Lets the card finish drawing before it is captured.
        waitForIdle()
        // The highlight is drawn in the accent colour (blue well above red): "bedroom" spans many more columns than its "b".
        val card = onNode(hasText("Fix the squeaky bedroom door")).captureToImage().toPixelMap()
        // Counts columns, not pixels: a column counts once if any pixel in it has blue above red
        // by more than 0.25, with colour channels running from 0 to 1.
        val columns = (0 until card.width).count { x -> (0 until card.height).any { y -> card[x, y].let { it.blue - it.red > 0.25f } } }
        assertTrue(columns > 40, "$columns accent columns")
    }

    @Test
    fun `the idea menu pins, unpins, copies and deletes after the confirm, with Undo`() = onPad("Keep me") { _, pad ->
        menu("Keep me", "Pin")
        // ideas[0] is the only idea, the seeded Keep me.
        waits { pad.isPinned(pad.state.value.ideas[0].id) }
        menu("Keep me", "Unpin")
        waits { !pad.isPinned(pad.state.value.ideas[0].id) }
        menu("Keep me", "Copy")
        shows("Copied — paste it anywhere")
        menu("Keep me", "Delete")
        // The menu item and the confirm button share this label; the click succeeds only if the
        // menu has closed and the confirm is the one Delete left, since onNodeWithText fails on
        // two matches.
        onNodeWithText("Delete").performClick()
        // The idea leaves the pad's state first; Undo then brings back the same body.
        waits { pad.bodies().isEmpty() }
        shows("Undo")
        onNodeWithText("Undo").performClick()
        waits { pad.bodies() == listOf("Keep me") }
    }

    @Test
    fun `the sponsored card shows with three ideas and an empty box, its impression and click are sent`() {
        // Synchronized because events are added from the Ads coroutines while the test thread
        // reads them; the one list is shared by both onPad runs below.
        val events = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Builds Ads over a PadApi that passes every call to the stub and, after an ad event call
        // returns, records its type and hands back the same result.
        val counted = { s: StubPads ->
            Ads(object : PadApi by s.api {
                override suspend fun adEvent(creativeId: String, placement: String, type: String) =
                    s.api.adEvent(creativeId, placement, type).also { events += type }
            }, s.scope, "desktop")
        }
        // Any node whose text contains Sponsored counts as the card.
        val card = hasText("Sponsored", substring = true)
        // With two ideas no card shows once idle; since events is shared, the exact list checked
        // in the second run also proves this run sent no impression.
        onPad("One", "Two", ads = counted) { _, _ -> waitForIdle(); assertTrue(onAllNodes(card).fetchSemanticsNodes().isEmpty()) }
        onPad("One", "Two", "Three", ads = counted) { _, _ ->
            waitUntilAtLeastOneExists(card, 8_000)
            onNode(card).performClick()
            // Both are sent on their own coroutines, so they may arrive in either order.
            waits { events.sorted() == listOf("click", "impression") }
            // One letter in the box is enough to hide the card.
            box.performTextInput("T")
            waits { onAllNodes(card).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun `Ctrl+F opens Search and the gear opens Settings`() = onPad { _, _ ->
        box.performClick()
        // Ctrl is held down while F is pressed and released.
        box.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.F) } }
        shows("Search your pad")
        // Back leaves Search, so the gear is looked for on the pad screen.
        onNodeWithContentDescription("Back").performClick()
        // The gear is found by a description that names the signed-in account.
        onNodeWithContentDescription("Settings for demo@cybetra.test").performClick()
        shows("Lock the app")
    }

    @Test
    fun `Saved clears after a moment and the offline count shows again`() = onPad { s, _ ->
        s.offline = true
        enter("First")
        // Matched as a substring, so any words around the saved notice still pass.
        shows("Saved on this device", substring = true)
        // Both waits end within 8 seconds, so the saved notice must give way to the offline count
        // within that time.
        shows("Offline · 1 waiting to sync")
    }

    @Test
    fun `record again replaces the voice note`() = onPad(device = Gadget) { s, pad ->
        s.offline = true
        // Record, stop, record again, stop: Gadget hands out /v1.m4a and then /v2.m4a.
        onNodeWithContentDescription("Record a voice note").performClick()
        onNodeWithContentDescription("Stop recording").performClick()
        onNodeWithContentDescription("Record again").performClick()
        onNodeWithContentDescription("Stop recording").performClick()
        onNodeWithContentDescription("Save").performClick()
        waits { pad.state.value.ideas.isNotEmpty() }
        // Only /v2.m4a is left, so the retake replaced the first note instead of being added
        // beside it.
        assertEquals(listOf("/v2.m4a"), pad.state.value.ideas[0].media.map { it.url })
    }

    @Test
    fun `a box holds at most 15 pictures and says so`() = onPad(device = Gadget) { s, pad ->
        s.offline = true
        box.performTextInput("Photos")
        // Gadget offers 16 pictures in a single pick.
        onNodeWithContentDescription("Add a photo").performClick()
        // Pictures.FULL is the notice shown once the limit is hit.
        shows(Pictures.FULL)
        onNodeWithContentDescription("Save").performClick()
        waits { pad.state.value.ideas.isNotEmpty() }
        // Exactly Pictures.MAX of the 16 are kept on the saved idea.
        assertEquals(Pictures.MAX, pad.state.value.ideas[0].media.size)
    }

    @Test
    fun `scratch that cancels the dictation and restores the box`() {
        val ended = mutableListOf<Dictation>()
        // A fake Dictator whose dictate starts nothing and whose endDictation only records the
        // Dictation it is handed.
        val dictator = object : Dictator {
            override val dictation = MutableStateFlow<Dictation?>(null)
            // Each call makes a Dictation on a new scope of its own, so the test reads state from
            // the Dictation itself.
            override fun dictate(keepAudio: Boolean, inBubble: Boolean) = Dictation(null, null, CoroutineScope(Job()), false, ::nowMillis)
            override fun endDictation(d: Dictation) { ended += d }
        }
        onPad(dictator = dictator) { _, _ ->
            box.performTextInput("Before")
            // Starts dictation over the box, which already holds Before.
            onNodeWithContentDescription(SPEAK_BUTTON).performClick()
            onNodeWithContentDescription("Discard, write nothing down").performClick()
            // Waits until the screen has passed the dictation to endDictation.
            waits { ended.size == 1 }
            // The ended dictation has reached Done.
            assertEquals(DictationPhase.Done, ended[0].state.value.phase)
            // The box shows its earlier text again.
            shows("Before")
        }
    }
}
