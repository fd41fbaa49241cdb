/*
 * Drives the Compose screens against the stub server: the Activity tab listing ideas an agent
 * worked on, an idea's thread updating live and tracking which thread is on screen, a reply sent
 * from the idea page, and Ask now choosing among desktops that reported in. Each test builds its
 * pad inside stubbed, whose receiver supplies api, signedIn, agentSays and pad, and checks both
 * the UI and the server afterwards.
 */
package app.cybetra.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.cybetra.core.DEMO
import app.cybetra.core.DEMO_PASS
import app.cybetra.core.DesktopReport
import app.cybetra.core.SignIn
import app.cybetra.core.saved
import app.cybetra.core.stubbed
import app.cybetra.core.token
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Activity, the thread on an idea's page, replies and Ask now, through the screens against the server stand-in. */
@OptIn(ExperimentalTestApi::class)
class ActivityTest {
    /**
     * assertExists throws while the node is missing, so runCatching turns it into a condition
     * waitUntil can poll for up to 8 s.
     */
    private fun ComposeUiTest.shows(text: String) = waitUntil(timeoutMillis = 8_000) { runCatching { onNodeWithText(text).assertExists() }.isSuccess }

    @Test
    fun `signed in, the Activity tab badges an agent's idea, its thread opens and takes a new message live, leaving clears the mark`() = stubbed {
        // Two ideas, but only the first gets an agent message, so the tab badge should read 1.
        val id = signedIn().saved("Hinge for the pocket tripod")
        signedIn().saved("Plain idea")
        // The message carries a fenced receipt block, which the thread is expected to show under
        // Agent work.
        agentSays(id, "Two options.\\n\\n```receipt researched Claude\\n## Hinge options\\nThe pin hinge folds flatter.\\n```")
        // This pad is started but not signed in, so the test goes through the sign-in form.
        val pad = pad().apply { start() }
        runComposeUiTest {
            setContent { CybetraApp(pad, SignIn(api, "test")) }
            onNodeWithText("Email").performTextInput(DEMO)
            onNodeWithText("Password").performTextInput(DEMO_PASS)
            onNodeWithText("Sign in").performClick()
            shows("Activity")
            onNodeWithText("Activity").performClick()
            shows("Working on")
            // The badge's text is merged into the tab's node, so it is only found in the unmerged
            // tree.
            onNodeWithText("1", useUnmergedTree = true).assertExists()   // the tab's badge
            onNodeWithText("Hinge for the pocket tripod").performClick()
            shows("Two options.")
            onNodeWithText("Agent work").assertExists()
            // Opening the thread records its id on the pad; Back must clear it.
            assertEquals(id, pad.threadOnScreen)
            runBlocking { agentSays(id, "Printing a prototype now.") }
            shows("Printing a prototype now.")   // through the session's replies long-poll
            onNodeWithContentDescription("Back").performClick()
            waitForIdle()
            assertNull(pad.threadOnScreen)
        }
    }

    @Test
    fun `a reply typed in the thread reaches the stand-in and shows`() = stubbed {
        val pad = signedIn()
        val id = pad.saved("Weekend bike route planner")
        runComposeUiTest {
            setContent { IdeaDetail(pad, id, {}, {}, {}, lineageRoot = id) }
            onNodeWithContentDescription("Reply").performTextInput("Start in Utrecht")
            onNodeWithContentDescription("Send").performClick()
            // The Reply field emptying marks the send as done; the message is then checked on
            // screen and on the server.
            waitUntil(timeoutMillis = 8_000) { onNodeWithContentDescription("Reply").fetchSemanticsNode().config[SemanticsProperties.EditableText].isEmpty() }
            shows("Start in Utrecht")
        }
        // Read straight from the server: exactly one message, from the user, with the typed body.
        assertEquals(listOf("user" to "Start in Utrecht"), api.thread(pad.token, id, false).messages.map { it.from to it.body })
    }

    @Test
    fun `Ask now asks for an open computer, then offers the desktops, and the picked one is sent`() = stubbed {
        val pad = signedIn()
        val laptop = DesktopReport("d2", "Laptop", "macOS", listOf("claude-code"))
        runComposeUiTest {
            setContent { CybetraApp(pad, SignIn(api, "test")) }
            // Ask now sits under More, which appears only once the signed-in app is shown.
            fun askNow() { shows("More"); onNodeWithText("More").performClick(); onNodeWithText("Ask now").performClick() }
            askNow()
            shows("Open Cybetra on your computer first")
            onNodeWithText("OK").performClick()
            // Each desktop reports itself through handoffs; with two reported, Ask now offers a
            // picker instead of the prompt.
            runBlocking { pad.handoffs(DesktopReport("d1", "Studio", "Linux", listOf("codex"))); pad.handoffs(laptop) }
            askNow()
            shows("Pick a computer")
            onNodeWithText("Laptop · macOS").performClick()
            shows("Sent to Laptop")
        }
        // Asking as the laptop again returns what was sent to it: one handoff of kind listen.
        assertEquals(listOf("listen"), pad.handoffs(laptop).map { it.kind })
    }
}
