/*
 * Shared helpers for the Compose UI tests. onStub signs a pad in to a new StubPads and runs setup
 * on it before anything is composed, then runs the test and closes the stub. app composes the
 * whole app. shows, gone and eventually poll for up to 8 seconds and fail on timeout.
 */
@file:OptIn(ExperimentalTestApi::class)

package app.cybetra.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.StubPads
import kotlinx.coroutines.runBlocking

/** A signed-in pad on a fresh stand-in, [setup] run on it, then [test] drives the screens. */
fun onStub(setup: suspend StubPads.(Pad) -> Unit = {}, test: ComposeUiTest.(StubPads, Pad) -> Unit) = StubPads().use { s ->
    val pad = runBlocking { s.signedIn().also { s.setup(it) } }
    // setup has finished inside runBlocking by here, so the first frame already sees its data.
    runComposeUiTest { test(s, pad) }
}

/** The whole app, as the desktop start shows it, opening on [start]. */
fun ComposeUiTest.app(s: StubPads, pad: Pad, start: Screen = Screen.Pad, device: DeviceKit = PlainDevice) =
    setContent { CybetraApp(pad, SignIn(s.api, "test"), device, startScreen = start) }

/**
 * Matches the exact text unless substring is true.
 */
fun ComposeUiTest.shows(text: String, substring: Boolean = false) = waitUntilAtLeastOneExists(hasText(text, substring), 8_000)

/**
 * Matches substrings, so any node that contains the text keeps it waiting.
 */
fun ComposeUiTest.gone(text: String) = waitUntil(timeoutMillis = 8_000) { onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }

/** Waits until [cond] holds, the screens' clock running meanwhile. */
fun ComposeUiTest.eventually(cond: suspend () -> Boolean) = waitUntil(timeoutMillis = 8_000) { runBlocking { cond() } }
