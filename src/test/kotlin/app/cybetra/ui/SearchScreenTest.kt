/*
 * Tests SearchScreen composed by itself over a pad that onStub has signed in, with no app around
 * it. setup runs as a StubPads extension, so before the screen appears it can save ideas on the
 * pad and create others only on the server. The open and back callbacks append to events, and
 * tests compare that list exactly, so any extra or missing call fails.
 */
package app.cybetra.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import app.cybetra.core.Pad
import app.cybetra.core.StubPads
import app.cybetra.core.saved
import app.cybetra.core.token
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SearchScreenTest {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private val events = ArrayList<String>()

    private fun search(setup: suspend StubPads.(Pad) -> Unit, test: ComposeUiTest.(Pad) -> Unit) = onStub(setup) { _, pad ->
        setContent {
            // Reads pad state through collectAsState, so the screen recomposes when the pad's
            // ideas change.
            SearchScreen(pad, pad.state.collectAsState().value, onOpen = { events += "open ${it.body}" }, onBack = { events += "back" })
        }
        test(pad)
    }

    private fun ComposeUiTest.type(q: String) = onNodeWithContentDescription("Search your pad").performTextInput(q)

    @Test
    fun `words find ideas on this pad and ones only the server has`() = search({
        it.saved("Garden plan with beans")
        // Made through the stub's API only, so finding it needs the server's results.
        api.create(it.token, "Zebra lights by the garden gate", "test")
    }) {
        type("garden")
        shows("Garden plan with beans", true)
        shows("Zebra lights by the garden gate", true)
    }

    @Test
    fun `similar in meaning shows the server's meaning matches`() = search({ it.saved("Tripod for the phone camera") }) {
        // The plural words are not contained in the body, so a plain word match misses it and the
        // hit has to come under the meaning heading.
        type("tripods cameras")
        shows("Similar in meaning")
        shows("Tripod for the phone camera", true)
    }

    @Test
    fun `photos and voice filters narrow the list`() = search({
        api.create(it.token, "Shed photo", "test", images = listOf("$origin/stub/png/ff0000.png"))
        api.create(it.token, "Shed voice", "test", voiceUrl = "$origin/stub/png/000000.png")
        it.saved("Shed plain")
    }) {
        type("shed")
        shows("Shed plain", true)
        // The Photos filter leaves only the idea with an image.
        onNodeWithText("Photos").performClick()
        // gone here is the top-level one, which matches substrings.
        gone("Shed plain"); gone("Shed voice"); shows("Shed photo", true)
        // Voice notes swaps the photo idea for the voiced one.
        onNodeWithText("Voice notes").performClick()
        gone("Shed photo"); shows("Shed voice", true)
    }

    @Test
    fun `clear empties the query, and Esc afterwards still goes back`() = search({ it.saved("Kept idea") }) {
        type("nothing like it")
        // A query that matches nothing hides the saved idea.
        gone("Kept idea")
        onNodeWithContentDescription("Clear search").performClick()
        // Clearing brings the full list back.
        shows("Kept idea", true)
        onNodeWithContentDescription("Search your pad").performKeyInput { pressKey(Key.Escape) }
        waitForIdle()
        // Exactly one back: clearing did not call onBack, and Esc did once.
        assertEquals(listOf("back"), events)
    }

    @Test
    fun `a result opens its idea`() = search({ it.saved("Open me") }) {
        type("open")
        shows("Open me", true)
        // Takes the first node with that text, since more than one may match.
        onAllNodes(androidx.compose.ui.test.hasText("Open me", true))[0].performClick()
        // Only the open callback fired, carrying the clicked idea's body.
        assertEquals(listOf("open Open me"), events)
    }
}
