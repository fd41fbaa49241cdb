/*
 * Tests the settings screen, both composed alone over a pad and reached through the whole app by
 * the gear. Each test checks a change twice: first on screen, then on the pad's state, through the
 * stub's API, or on a second pad over the same store. It polls with eventually, since a change
 * lands after the click. rich turns on every optional device setting and logs each theme it is
 * given, so the theme test can read what the app applied.
 */
package app.cybetra.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.cybetra.core.ColorMode
import app.cybetra.core.DEMO
import app.cybetra.core.DEMO_PASS
import app.cybetra.core.MemStore
import app.cybetra.core.Pad
import app.cybetra.core.StubPads
import app.cybetra.core.saved
import app.cybetra.core.token
import app.cybetra.core.until
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    /**
     * Every dark flag passed to onTheme, in order; the colour test reads the last one.
     */
    private val themes = ArrayList<Boolean>()
    /** A device that offers every setting, and tells which theme it was given. */
    private val rich = object : DeviceKit by PlainDevice {
        // These overrides bring up the device-only rows that the restart test clicks, F2 among
        // them.
        override val canHideScreen = true
        override val offersPhoneSpeech get() = true
        override val stopControl get() = StopControl.FunctionKey
        // Only records the flag and applies nothing.
        override fun onTheme(dark: Boolean) { themes += dark }
    }

    /**
     * Composes SettingsScreen alone, with both callbacks doing nothing.
     */
    private fun ComposeUiTest.settings(pad: Pad) = setContent { SettingsScreen(pad, pad.state.collectAsState().value, {}, {}) }

    /** The app, then the gear to Settings. */
    private fun ComposeUiTest.viaGear(s: StubPads, pad: Pad, device: DeviceKit = PlainDevice) {
        // The whole app on the pad screen, with the given device.
        app(s, pad, device = device)
        onNodeWithContentDescription("Settings for $DEMO").performClick()
        // Waits for the settings header, so the caller carries on from a shown screen.
        shows("Signed in as $DEMO")
    }

    @Test
    fun `settings opens from the gear and from More`() = onStub { s, pad ->
        viaGear(s, pad)
        onNodeWithContentDescription("Back").performClick()
        onNodeWithText("More").performClick()
        onNodeWithText("Settings").performClick()
        shows("Signed in as $DEMO")
    }

    @Test
    fun `the app lock turns on and off`() = onStub { _, pad ->
        settings(pad)
        onNodeWithText("Lock the app").performClick()
        // eventually, because the setting reaches pad state after the click.
        eventually { pad.state.value.device.appLock }
        onNodeWithText("Lock the app").performClick()
        eventually { !pad.state.value.device.appLock }
    }

    @Test
    fun `the other device settings shown are kept across a restart`() = StubPads().use { s ->
        val store = MemStore()
        val pad = runBlocking { s.signedIn(store) }
        androidx.compose.ui.test.runComposeUiTest {
            // rich is supplied through LocalDevice, since the screen is composed without
            // CybetraApp to pass a device in.
            setContent { androidx.compose.runtime.CompositionLocalProvider(LocalDevice provides rich) { SettingsScreen(pad, pad.state.collectAsState().value, {}, {}) } }
            onNodeWithText("Private screen").performClick()
            eventually { pad.state.value.device.privateScreens }
            onNodeWithText("F2").performClick()
            eventually { pad.state.value.device.stopKey == "F2" }
            onNodeWithText("Phone's own speech recognition").performClick()
            eventually { pad.state.value.device.ownSpeech }
        }
        // A new pad over the same stub and store, started and awaited until loaded, reads the
        // device settings back.
        val again = runBlocking { s.pad(store).also { it.start() }.until { it.loaded }.device }
        assertTrue(again.privateScreens && again.ownSpeech && again.stopKey == "F2")
    }

    @Test
    fun `colour mode and palette change the theme at once and reach the server`() = onStub { s, pad ->
        viaGear(s, pad, rich)
        onNodeWithText("Dark").performClick()
        // Dark must reach onTheme with true while the screen is still open.
        waitUntil(timeoutMillis = 8_000) { themes.lastOrNull() == true }
        onNodeWithText("Navy").performClick()
        eventually { pad.state.value.appearance.palette == "navy" }
        // A fresh sign-in to the same stub reads appearance again, so both mode and palette
        // reached the server.
        val second = runBlocking { s.signedIn() }.state.value.appearance
        assertEquals(ColorMode.Dark to "navy", second.mode to second.palette)
    }

    /**
     * Setup gives Shown setVisibility true and leaves Hidden as saved; with private mode on, only
     * Shown is expected in view.
     */
    @Test
    fun `private mode hides private ideas`() = onStub({ p -> p.setVisibility(p.saved("Shown"), true); p.saved("Hidden") }) { _, pad ->
        settings(pad)
        onNodeWithText("Private mode").performClick()
        eventually { pad.state.value.inView.map { it.body } == listOf("Shown") }
    }

    /**
     * Setup blocks the author of the first idea on page 1 of the new community list; the !! makes
     * setup fail if there is none.
     */
    @Test
    fun `the blocked list loads and unblocking removes a person`() = onStub({ p -> p.block(p.community("new", 1)!!.ideas.first().authorId!!, true) }) { _, pad ->
        settings(pad)
        onNodeWithText("Blocked people").performClick()
        shows("@sam")
        onNodeWithText("Unblock").performClick()
        shows("You haven't blocked anyone.")
        // The server's blocked list is empty after the unblock.
        assertEquals(emptyList<Any>(), runBlocking { pad.blocked() })
    }

    @Test
    fun `delete account confirms, shows a failure, then removes the account and returns to sign-in`() = onStub { s, pad ->
        viaGear(s, pad)
        onNodeWithText("Delete account").performClick()
        shows("Delete your account?")
        // Offline for the first confirm, so the delete fails and its error shows while the dialog
        // stays for a retry.
        s.offline = true
        onNodeWithText("Delete").performClick()
        shows("Can't reach", true)
        s.offline = false
        onNodeWithText("Delete").performClick()
        shows("Sign in")
        // Logging in with the demo credentials now fails, so the account is gone from the stub.
        assertTrue(runCatching { runBlocking { s.api.login(DEMO, DEMO_PASS) } }.isFailure)
    }

    @Test
    fun `sign out returns to sign-in and revokes the key`() = onStub { s, pad ->
        val key = pad.token
        viaGear(s, pad)
        onNodeWithText("Sign out").performClick()
        shows("Sign in")
        // The token read before sign-out no longer works for a call.
        assertTrue(runCatching { runBlocking { s.api.list(key) } }.isFailure)
    }

    @Test
    fun `About opens and shows the version`() = onStub { s, pad ->
        viaGear(s, pad)
        onNodeWithText("About Cybetra").performClick()
        shows("Version"); shows("dev")
        // No node shows the settings header, so About is not drawn alongside settings.
        assertFalse(onAllNodes(androidx.compose.ui.test.hasText("Signed in as", true)).fetchSemanticsNodes().isNotEmpty())
    }
}
