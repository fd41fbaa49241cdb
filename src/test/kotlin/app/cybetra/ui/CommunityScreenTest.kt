/*
 * Tests the community feed screen over a stub server: sorting and paging, likes, opening and
 * copying a public idea, reporting with a reason, and blocking an author. feed seeds the stub,
 * shows CommunityScreen and waits until the seeded author's handle appears, so each test body
 * starts on a loaded feed.
 */
package app.cybetra.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.cybetra.core.Pad
import app.cybetra.core.StubPads
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class CommunityScreenTest {
    private val tripod = "A pocket tripod that folds flat into a phone case"

    /**
     * setup runs with StubPads as receiver before the screen is composed, to put ideas or likes on
     * the server first.
     */
    private fun feed(setup: suspend StubPads.(Pad) -> Unit = {}, test: ComposeUiTest.(Pad) -> Unit) = onStub(setup) { _, pad ->
        setContent { CommunityScreen(pad, onBack = {}, onOpenIdea = {}, onSearchBrowser = {}) }
        shows("@sam", true)
        test(pad)
    }

    /**
     * Confirm buttons share labels with the actions that open their dialogs, so this matches only
     * the node inside a dialog.
     */
    private fun ComposeUiTest.inDialog(label: String) = onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun `the feed loads in each sort and pages on`() = feed({ p ->
        val sam = api.login("sam@cybetra.test", "sam-pass").token
        repeat(20) { api.setVisibility(sam, api.create(sam, "Sam idea $it", "test").id, "public") }
        // The last idea on the newest page is the oldest of the twenty, number 0; one like puts it
        // first under Top.
        p.like(p.community("new", 1)!!.ideas.last().id, true) // the newest page's oldest leads Top
    }) {
        // The seeded grocery idea is reachable only by paging.
        gone("Shared grocery list")
        // The Load more item is keyed more, so scrolling to that key brings it into view before
        // the click.
        onNode(hasScrollAction()).performScrollToKey("more")
        onNodeWithText("Load more").performClick()
        onNode(hasScrollAction()).performScrollToNode(hasText("Shared grocery list", true))
        onNodeWithText("Top").performClick()
        onNode(hasScrollAction()).performScrollToIndex(0)
        // The list's first child is polled until the Top order has arrived.
        waitUntil(timeoutMillis = 8_000) { runCatching { onNode(hasScrollAction()).onChildren()[0].assert(hasText("Sam idea 0", true)) }.isSuccess }
    }

    @Test
    fun `like and unlike change the count`() = feed {
        onAllNodesWithContentDescription("Like")[0].performClick()
        // One like shows a count of 1; after unliking, no Unlike button remains.
        shows("1")
        onAllNodesWithContentDescription("Unlike")[0].performClick()
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithContentDescription("Unlike").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `a public idea opens to be read`() = feed {
        onAllNodesWithText(tripod)[0].performClick()
        shows("Copy to my pad")
        onNodeWithText(tripod).assertExists()
    }

    @Test
    fun `copy to my pad opens the copy, with Copied`() = onStub { s, pad ->
        app(s, pad)
        onNodeWithText("Community").performClick()
        shows(tripod)
        onAllNodesWithText(tripod)[0].performClick()
        onNodeWithText("Copy to my pad").performClick()
        shows("Copied"); shows("Open on the web")
        assertTrue(pad.state.value.ideas.any { it.body == tripod })
    }

    @Test
    fun `a report with a reason and a note reaches the server`() {
        // The stub server logs reports to standard output, so it is captured here and restored in
        // finally even when the test fails.
        val out = ByteArrayOutputStream()
        val was = System.out
        System.setOut(PrintStream(out, true))
        try {
            feed {
                onAllNodesWithText("Report")[0].performClick()
                onNodeWithText("Harassment or hate").performClick()
                onNodeWithText("Add a note (optional)").performTextInput("mean words")
                inDialog("Report")
                waitUntil(timeoutMillis = 8_000) { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
            }
        } finally { System.setOut(was) }
        // The chosen reason reaches the server as abuse, followed by the note.
        assertTrue(out.toString().contains(Regex("report \\S+ by demo@cybetra.test: abuse mean words")), out.toString())
    }

    @Test
    fun `blocking the author takes their ideas out of the feed`() = feed { pad ->
        onAllNodesWithText("Block Sam")[0].performClick()
        inDialog("Block")
        // The author's ideas leave the feed, and the server's block list names them.
        gone(tripod)
        assertTrue(runBlocking { pad.blocked() }!!.any { it.name == "Sam" })
    }
}
