/*
 * Covers the app's root: the production pad wiring over HTTP and file-backed stores surviving a
 * restart, and routing between splash, sign-in, the pad and the lock screen as state changes,
 * including leaving a browser sign-in. The UI tests drive CybetraApp over StubPads; the first test
 * builds Pad from the desktop classes against the stub's origin.
 */
package app.cybetra.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import app.cybetra.api.HttpPadApi
import app.cybetra.core.DEMO
import app.cybetra.core.DEMO_PASS
import app.cybetra.core.LockPolicy
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.StubPads
import app.cybetra.core.saved
import app.cybetra.core.stubbed
import app.cybetra.core.until
import app.cybetra.platform.DesktopFiles
import app.cybetra.platform.FileKeyValueStore
import app.cybetra.platform.SharedConfigSecretStore
import app.cybetra.platform.desktopDeviceLabel
import app.cybetra.platform.nowMillis
import app.cybetra.platform.platformHttpClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AppRootTest {
    /**
     * Waits up to 8 s for any node with this text.
     */
    private fun ComposeUiTest.shows(text: String) = waitUntilAtLeastOneExists(hasText(text), 8_000)

    @Test
    fun `the classes main creates, joined, reach the signed-in pad and keep it across a restart`(@TempDir dir: File) = stubbed {
        // Each call builds a new Pad over the same store, secret and file paths in the temporary
        // directory, so a second call acts as a restart.
        suspend fun started() = Pad(
            HttpPadApi(origin, platformHttpClient()), FileKeyValueStore(File(dir, "store.json")),
            SharedConfigSecretStore(File(dir, "config.json")), scope, "desktop", now = ::nowMillis, files = DesktopFiles(File(dir, "files")),
        ).also { it.start() }
        val pad = started()
        pad.signIn(SignIn(api, desktopDeviceLabel()).withPassword(DEMO, DEMO_PASS))
        pad.saved("From the desktop")
        // The restarted pad reads its state from disk; waiting for loaded keeps the checks from
        // seeing empty state.
        val again = started().until { it.loaded }
        assertEquals(DEMO, again.session?.email)
        assertTrue(again.ideas.any { it.body == "From the desktop" })
    }

    @Test
    fun `the root routes by state - splash, sign-in, pad, lock`() = StubPads().use { s ->
        val pad = s.pad()
        // A grace time of 0 means any return from the background locks once the lock is on.
        val lock = AppLock(LockPolicy(graceMs = 0))
        runComposeUiTest {
            setContent { CybetraApp(pad, SignIn(s.api, "test"), lock = lock) }
            // Before start the root shows only the splash, found by its pad description, and no
            // sign-in form.
            onNodeWithContentDescription("pad").assertExists()
            assertTrue(onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isEmpty())
            runBlocking { pad.start() }
            shows("Sign in")
            onNodeWithText("Email").performTextInput(DEMO)
            // A wrong password must show the error and keep the form, so the same fields serve the
            // retry.
            onNodeWithText("Password").performTextInput("wrong")
            onNodeWithText("Sign in").performClick()
            shows("Wrong email or password")
            onNodeWithText("Password").performTextReplacement(DEMO_PASS)
            onNodeWithText("Sign in").performClick()
            // The pad's prompt marks a successful sign-in.
            shows("What's the idea?")
            // The lock follows the device setting; leaving and coming back past the grace time locks.
            runBlocking { pad.setDeviceSettings(pad.state.value.device.copy(appLock = true)) }
            waitForIdle()
            // Background then foreground models leaving the app and coming back.
            lock.background(); lock.foreground(true)
            shows("Cybetra is locked")
            onNodeWithText("Unlock").performClick()
            shows("What's the idea?")
        }
    }

    @Test
    fun `leaving the browser sign-in stops its wait without an error`() = StubPads().use { s ->
        val pad = s.pad()
        // Queued coroutines, as on the desktop's Swing thread: the cancelled wait resumes after the click.
        androidx.compose.ui.test.v2.runComposeUiTest {
            setContent {
                // A UriHandler that ignores the link keeps a browser from opening.
                CompositionLocalProvider(LocalUriHandler provides object : UriHandler { override fun openUri(uri: String) {} }) {
                    CybetraApp(pad, SignIn(s.api, "test"))
                }
            }
            runBlocking { pad.start() }
            shows("Sign in")
            onNodeWithText("Signed up with Google? Continue in browser").performClick()
            shows("Approve in your browser")
            onNodeWithText("Sign in with email and password").performClick()
            waitForIdle()
            shows("Email")
            // Leaving the wait must not surface an error message.
            assertTrue(onAllNodes(hasText("Something went wrong", substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }
}
