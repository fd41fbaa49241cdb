/*
 * Shows a sign-in form that switches between three ways of signing in, keeping every field, the
 * chosen way, the busy flag, the error and the browser link in remembered state for this screen.
 * Password and key attempts go through run, which launches one attempt at a time on the screen's
 * coroutine scope. The browser way goes through startBrowser, whose job is kept in linkJob so that
 * switching ways can cancel it. Every way that succeeds passes its Session to onSignedIn. Primary
 * and Secondary are the shared button styles used by the form.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.DeviceLink
import app.cybetra.core.Session
import app.cybetra.core.SignIn
import app.cybetra.core.friendly

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** How the user says who they are: email and password, a signing key, or the browser
 *  for anyone who signed up with Google. */
private enum class Way { Password, Key, Browser }

/** The sign-in screen: email and password, a signing key, or a browser sign-in. */
@Composable
fun SignInScreen(
    signIn: SignIn,
    origin: String,
    onSignedIn: (Session) -> Unit,
) {
    val c = PadTheme.colors
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also ends any browser wait still running.
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // These values are held with remember, not rememberSaveable, so they survive recomposition but
    // not the activity being recreated.
    var way by remember { mutableStateOf(Way.Password) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // While this is null, the browser panel shows a spinner instead of a code.
    var link by remember { mutableStateOf<DeviceLink?>(null) }
    // The browser wait, held so switching away from the browser way cancels it.
    var linkJob by remember { mutableStateOf<Job?>(null) }

    // Runs one sign-in attempt unless one is already going; hands the session on or shows the error.
    fun run(block: suspend () -> Session) {
        // Both the keyboard Go action and the button call run, so this guard stops a second
        // request from starting while the first is still in flight.
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                // onSignedIn runs only when block returns a session; any thrown exception skips it
                // and goes to the error text.
                onSignedIn(block())
            } catch (e: Exception) {
                error = e.friendly()
            } finally {
                // Clearing busy in finally, after success or failure, turns the spinner back into
                // a label and enables the button again.
                busy = false
            }
        }
    }

    // Starts the browser sign-in: shows the code, opens the page and waits for the approval.
    fun startBrowser() {
        // Setting the way first shows the browser panel, with a spinner because link is still
        // null, before the network call returns.
        way = Way.Browser; error = null
        // Cancelling any earlier wait means only one browser wait runs at a time.
        linkJob?.cancel()
        linkJob = scope.launch {
            try {
                val started = signIn.startBrowser()
                // The code is stored before the browser opens, so it is already on screen when the
                // user comes back.
                link = started
                uri.openUri(started.verifyUrl)
                // A null session from the wait is treated as the link having expired.
                val session = signIn.awaitBrowser(started)
                if (session != null) onSignedIn(session)
                else { link = null; error = "That sign-in link expired. Try again." }
            } catch (e: CancellationException) {
                // Switching away or starting again cancels this wait: no error, and the newer code stays.
                throw e
            } catch (e: Exception) {
                // Clearing link puts the panel back to its spinner, and the error text appears
                // below it.
                link = null; error = e.friendly()
            }
        }
    }

    // All text fields share this one color set.
    val field = OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.ink, unfocusedTextColor = c.ink,
        focusedBorderColor = c.accent, unfocusedBorderColor = c.faint,
        cursorColor = c.accent,
        focusedLabelColor = c.accentText, unfocusedLabelColor = c.muted,
    )

    // The outer column scrolls so the form stays reachable when the keyboard is up, and the
    // padding is applied inside the scroll so it scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // Caps the form at 380dp on wide screens and fills the width on narrower ones.
        Column(Modifier.widthIn(max = 380.dp).fillMaxWidth()) {
            Text("Cybetra", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text("Your ideas, one tap away. Sign in once on this device.", color = c.muted, fontSize = 15.sp)
            Spacer(Modifier.height(28.dp))

            // Only the current way's controls are composed, but their values live in the state
            // above, so typed text is still there after switching back.
            when (way) {
                Way.Password -> {
                    OutlinedTextField(
                        value = email, onValueChange = { email = it },
                        label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        colors = field,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { run { signIn.withPassword(email, password) } }),
                        trailingIcon = {
                            TextButton(onClick = { showPassword = !showPassword }) {
                                Text(if (showPassword) "Hide" else "Show", color = c.muted, fontSize = 13.sp)
                            }
                        },
                        colors = field,
                    )
                    Spacer(Modifier.height(20.dp))
                    // The email must contain a non-space character, but any non-empty password
                    // counts. For example, an email of "  " keeps the button disabled, while a
                    // password of " " enables it.
                    Primary("Sign in", busy, enabled = email.isNotBlank() && password.isNotEmpty()) {
                        run { signIn.withPassword(email, password) }
                    }
                }
                Way.Key -> {
                    OutlinedTextField(
                        value = key, onValueChange = { key = it }, label = { Text("Signing key") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { run { signIn.withKey(key)!! } }),
                        colors = field,
                    )
                    // The page is the origin with "/everywhere" appended.
                    TextButton(onClick = { uri.openUri("$origin/everywhere") }) {
                        Text("Get a key from notes-app.example/everywhere", color = c.accentText, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Primary("Connect", busy, enabled = key.isNotBlank()) { run { signIn.withKey(key)!! } }
                }
                Way.Browser -> {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.surface).padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
                    ) {
                        // Copying the delegated state into a local lets the null check smart-cast
                        // it for the branch below.
                        val asked = link
                        if (asked == null) {
                            CircularProgressIndicator(color = c.accent, strokeWidth = 2.dp)
                        } else {
                            Text("Approve in your browser", color = c.ink, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(10.dp))
                            Text(
                                asked.userCode, color = c.ink, fontSize = 26.sp,
                                fontFamily = FontFamily.Monospace, letterSpacing = 3.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "Check the code matches, tap Connect, then come back. This screen moves on by itself.",
                                color = c.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                            )
                            // This reopens the same verifyUrl, and the wait started in
                            // startBrowser keeps running.
                            TextButton(onClick = { uri.openUri(asked.verifyUrl) }) {
                                Text("Open the browser again", color = c.accentText)
                            }
                        }
                    }
                }
            }

            // The error shows under whichever way is active. The polite live region makes screen
            // readers announce a new error without interrupting speech.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = c.danger, fontSize = 14.sp,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }

            Spacer(Modifier.height(24.dp))
            // Each way hides its own switch button, so exactly two of the three switch buttons are
            // shown at a time.
            if (way != Way.Password) {
                Secondary("Sign in with email and password") {
                    // Cancelling the wait and clearing link and error means a later return to the
                    // browser way starts from a fresh code.
                    linkJob?.cancel(); link = null; error = null; way = Way.Password
                }
            }
            if (way != Way.Key) {
                Secondary("Use a key instead") {
                    linkJob?.cancel(); link = null; error = null; way = Way.Key
                }
            }
            if (way != Way.Browser) {
                // startBrowser sets the way and clears the error itself, so this button only needs
                // to call it.
                Secondary("Signed up with Google? Continue in browser") { startBrowser() }
            }
        }
    }
}

/**
 * Draws a full-width filled button of fixed 50dp height that is disabled while busy or not
 * enabled, and shows a spinner instead of its label while busy, so the button keeps the same size.
 */
@Composable
private fun Primary(label: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val c = PadTheme.colors
    Button(
        onClick = onClick, enabled = enabled && !busy,
        modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
    ) {
        if (busy) CircularProgressIndicator(Modifier.height(20.dp), color = c.onAccent, strokeWidth = 2.dp)
        else Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws a full-width muted text button, used for switching between ways.
 */
@Composable
private fun Secondary(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = PadTheme.colors.muted, fontSize = 14.sp)
    }
}
