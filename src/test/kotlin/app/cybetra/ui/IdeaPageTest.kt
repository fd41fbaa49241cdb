/*
 * Tests the idea page: Markdown rendering, edits and task ticks reaching the server, paging
 * between neighbouring ideas, pin, open on the web, copy, and delete with undo. page saves an idea
 * and shows IdeaDetail under a recording UriHandler; serverBody reads the server's copy back, so
 * persistence is checked where it lands, not only in local state. The copied and opened fields
 * collect what the fakes receive and are read in the assertions.
 */
package app.cybetra.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.AnnotatedString
import app.cybetra.core.Pad
import app.cybetra.core.StubPads
import app.cybetra.core.saved
import app.cybetra.core.token
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class IdeaPageTest {
    /**
     * Set by the fake clipboard; null until something is copied.
     */
    private var copied: String? = null
    private val opened = ArrayList<String>()
    /**
     * Keeps the last text set, so the copy test can read it without a system clipboard.
     */
    private val clip = object : ClipboardManager {
        override fun getText() = copied?.let(::AnnotatedString)
        override fun setText(annotatedString: AnnotatedString) { copied = annotatedString.text }
    }
    /**
     * Records each URI the page asks to open instead of opening it.
     */
    private val uris = object : UriHandler { override fun openUri(uri: String) { opened += uri } }

    /** The idea's own page on [body]; Back takes it out of composition. */
    private fun page(body: String, test: ComposeUiTest.(StubPads, Pad, String) -> Unit) = onStub { s, pad ->
        val id = kotlinx.coroutines.runBlocking { pad.saved(body) }
        setContent {
            // Back flips this state, taking IdeaDetail out of composition and cancelling its
            // scope, which the edit test relies on.
            var shown by mutableStateOf(true)
            CompositionLocalProvider(LocalUriHandler provides uris) {
                if (shown) IdeaDetail(pad, id, onBack = { shown = false }, onDeleted = {}, onCopied = {})
            }
        }
        test(s, pad, id)
    }

    /**
     * Finds the idea by id in the server's list; null when the server has no such idea.
     */
    private fun StubPads.serverBody(pad: Pad, id: String) = kotlinx.coroutines.runBlocking { api.list(pad.token).find { it.id == id }?.body }

    @Test
    fun `markdown reads as headings, lists, tasks, quotes, code and images`() = onStub({ p ->
        api.create(p.token, "# Plan\n\n- beans\n1. dig\n- [ ] seeds\n\n> after frost\n\n```\nrow = 40cm\n```", "test", listOf("$origin/stub/png/ff0000.png"))
        p.sync()
    }) { _, pad ->
        setContent { IdeaDetail(pad, pad.state.value.ideas.first().id, {}, {}, {}) }
        // The heading shows without its # marker.
        shows("Plan"); gone("# Plan")
        listOf("beans", "dig", "seeds", "after frost", "row = 40cm").forEach { shows(it) }
        // The task line renders as a checkbox.
        onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).assertExists()
        onNodeWithContentDescription("Photo").assertExists()
    }

    @Test
    fun `an edit followed at once by Back is kept and reaches the server, though the page's scope is cancelled`() = page("Draft") { s, pad, id ->
        onNodeWithContentDescription("Edit").performClick()
        onNodeWithContentDescription("Idea text").performTextReplacement("Draft, finished")
        onNodeWithContentDescription("Back").performClick()
        // Back right after the edit removes the page, so the server body is polled to show the
        // save still landed.
        eventually { s.serverBody(pad, id) == "Draft, finished" }
    }

    @Test
    fun `ticking a task keeps it and syncs it`() = page("- [ ] buy seeds") { s, pad, id ->
        onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        // Ticking rewrites the task's Markdown from [ ] to [x] and syncs that body.
        eventually { s.serverBody(pad, id) == "- [x] buy seeds" }
    }

    @Test
    fun `after a tick moves the idea to the front, Edit still opens that idea`() = onStub({ p ->
        p.saved("# Trip checklist\n- [ ] book the train\n- [ ] pack the tent"); p.saved("Fix the squeaky bedroom door")
    }) { s, pad ->
        val id = pad.state.value.ideas.first { it.body.startsWith("# Trip") }.id
        app(s, pad, Screen.Open(id))
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[0].performClick()
        // Both the server text and the reorder are awaited, since the tick moves the idea to the
        // front of inView.
        eventually { s.serverBody(pad, id)!!.contains("- [x] book the train") && pad.state.value.inView.first().id == id }
        // The pager may keep the page at the idea's old index composed, unplaced: press the Edit on screen.
        onAllNodesWithContentDescription("Edit").filterToOne(SemanticsMatcher("on screen") { it.boundsInRoot.width > 0 }).performClick()
        onNodeWithContentDescription("Idea text").assert(hasText("Trip checklist", substring = true))
    }

    @Test
    fun `pin and unpin`() = page("Pin me") { _, pad, id ->
        onNodeWithContentDescription("Pin").performClick()
        eventually { id in pad.state.value.device.pinned }
        onNodeWithContentDescription("Unpin").performClick()
        eventually { id !in pad.state.value.device.pinned }
    }

    @Test
    fun `open on the web is the origin's pad page`() = page("On the web") { s, _, id ->
        onNodeWithText("Open on the web").performClick()
        // The link is the origin's pad path followed by the idea's id.
        assertEquals(listOf("${s.origin}/pad/$id"), opened)
    }

    @Test
    fun `copy puts the idea on the clipboard and says Copied`() = onStub({ it.saved("Copy me") }) { s, pad ->
        setContent { CompositionLocalProvider(LocalClipboardManager provides clip) { CybetraApp(pad, app.cybetra.core.SignIn(s.api, "t"), startScreen = Screen.Open(pad.state.value.ideas[0].id)) } }
        onNodeWithContentDescription("Copy").performClick()
        shows("Copied")
        assertTrue(copied!!.contains("Copy me"))
    }

    @Test
    fun `delete, then Undo restores the idea`() = onStub({ it.saved("Delete me") }) { s, pad ->
        app(s, pad, Screen.Open(pad.state.value.ideas[0].id))
        onNodeWithContentDescription("Delete idea").performClick()
        // Deleting shows a snackbar with Undo.
        shows("Idea deleted")
        onNodeWithText("Undo").performClick()
        eventually { pad.state.value.ideas.any { it.body == "Delete me" } }
        // Advancing the test clock 10 s runs past the snackbar, when a delete not undone would be
        // sent.
        mainClock.advanceTimeBy(10_000) // past the snackbar: the delete must not reach the server after all
        waitForIdle()
        // Read from the server, not the pad, to show the delete never went out.
        assertTrue(kotlinx.coroutines.runBlocking { s.api.list(pad.token) }.any { it.body == "Delete me" })
    }

    @Test
    fun `swiping pages to the neighbouring idea`() = onStub({ it.saved("Older"); it.saved("Newer") }) { s, pad ->
        app(s, pad, Screen.Open(pad.state.value.ideas.first { it.body == "Newer" }.id))
        shows("Newer")
        // Swiping left from Newer should land on Older, the idea saved before it.
        onRoot().performTouchInput { swipeLeft() }
        shows("Older")
    }

    @Test
    fun `in private mode the pager skips the ideas private mode hides`() = onStub({ p ->
        for (b in listOf("Public old", "Private middle", "Public new")) { val id = p.saved(b); if (b.startsWith("Public")) p.setVisibility(id, true) }
        p.setAppearance(p.state.value.appearance.copy(privateMode = true))
    }) { s, pad ->
        app(s, pad, Screen.Open(pad.state.value.ideas.first { it.body == "Public new" }.id))
        shows("Public new")
        onRoot().performTouchInput { swipeLeft() }
        // With private mode on, one swipe from the newest public idea reaches the older public
        // one, skipping the private idea between them.
        shows("Public old")
        gone("Private middle")
    }
}
