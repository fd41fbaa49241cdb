package app.cybetra.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.Session
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.network.ktor3.KtorNetworkFetcher
import coil3.request.crossfade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cross-fade between screens, both halves on the theme's snappy spec. */
private fun cybetraContentTransform(animatedContent: AnimatedContentTransitionScope<*>): ContentTransform {
    return fadeIn(PadTheme.snappy()) togetherWith fadeOut(PadTheme.snappy())
}

@Composable
private fun LockScreen(device: DeviceKit, onUnlocked: () -> Unit) {
    val c = PadTheme.colors
    // Ask once when the lock screen appears.
    LaunchedEffect(Unit) { LockScreenAsk(device, onUnlocked) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        PadMark(44)
        Spacer(Modifier.height(18.dp))
        Text(
            "Cybetra is locked",
            style = MaterialTheme.typography.titleLarge,
            color = c.ink
        )
        Spacer(Modifier.height(24.dp))
        // Tapping asks again with the same call the effect made on first show.
        Button(
            onClick = { LockScreenAsk(device, onUnlocked) },
            modifier = Modifier.height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
        ) {
            LockScreenButtonContent(device, rememberTextMeasurer())
        }
    }
}

@Composable
private fun RowScope.LockScreenButtonContent(device: DeviceKit, textMeasurer: TextMeasurer) {
    val style = MaterialTheme.typography.bodyLarge
    val font = PadTheme.fontFamily
    // Must match the idle label chosen in the AskState branch below, or the reserved width won't
    // fit it.
    val longest = if (device.myUnlockable) "Unlock this device" else "Unlock"
    // The idle label's width is measured up front so switching labels doesn't resize the button.
    val idleW = with(LocalDensity.current) {
        // Measured with the same style and font family the Text below uses, so the measured width
        // matches the drawn idle label.
        textMeasurer.measure(longest, style.copy(fontFamily = font)).size.width.toDp()
    }
    // The sum of left and right padding is the same in either layout direction, so fixing Ltr
    // doesn't change the total.
    val horizontalPad = ButtonDefaults.ContentPadding.calculateLeftPadding(LayoutDirection.Ltr) +
        ButtonDefaults.ContentPadding.calculateRightPadding(LayoutDirection.Ltr)
    // Keyed on the longest label, so the width resets only when myUnlockable switches the idle
    // text. It stays at the idle width while "Asking…" or "Approve on agent…" shows, and longer
    // text is clipped, not wrapped.
    val w = remember(longest) { mutableStateOf(idleW) }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.weight(if (device.myUnlockable) 1.4f else 0.8f).width(w.value + horizontalPad)
    ) {
        // Idle and NoAgent are distinct states with the same label, so moving between them still
        // runs a fade.
        AnimatedContent(
            targetState = device.askState,
            transitionSpec = { cybetraContentTransform(this) },
            contentAlignment = Alignment.Center
        ) { state: AskState ->
            Text(
                when (state) {
                    AskState.Pending -> "Approve on agent…"
                    AskState.Asking -> "Asking…"
                    AskState.Idle, AskState.NoAgent -> if (device.myUnlockable) "Unlock this device" else "Unlock"
                },
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                style = style,
                fontFamily = font
            )
        }
    }
}

/** No-op handler. */
private fun ignoreIdea(idea: Idea, first: Int, second: Int) {
}

/** Image loader that fetches URIs through the pad's media HTTP client, with cross-fade. */
private fun buildImageLoader(pad: Pad, ctx: PlatformContext): ImageLoader {
    // Registers the fetcher for coil's Uri type, so URI images load through mediaHttpClient(pad).
    return ImageLoader.Builder(ctx)
        .components { add(KtorNetworkFetcher.factory { mediaHttpClient(pad) }, Uri::class) }
        .crossfade(true)
        .build()
}

private fun startSessionSync(scope: CoroutineScope, pad: Pad, session: Session) {
    // The sync lives in the caller's scope and is cancelled along with it.
    scope.launch { sessionSync(pad, session) }
}

private fun askAgentFromSnackbar(scope: CoroutineScope, snackbar: SnackbarHostState, msg: String) {
    scope.launch { showMessage(snackbar, msg) }
}

private fun openIdeaScreen(screenState: MutableState<Screen>, idea: Idea) {
    screenState.value = Screen.Open(idea.id)
}

private fun onRemovedUndoable(scope: CoroutineScope, snackbar: SnackbarHostState, pad: Pad, removed: Idea) =
    offerUndo(scope, snackbar, pad, removed)

private fun showSnackbarMsg(scope: CoroutineScope, snackbar: SnackbarHostState, msg: String) {
    scope.launch { showMessage(snackbar, msg) }
}

private fun openIdeaFromPicker(screenState: MutableState<Screen>, idea: Idea) {
    screenState.value = Screen.Open(idea.id)
}

private fun onRemovedUndoableAlt(scope: CoroutineScope, snackbar: SnackbarHostState, pad: Pad, removed: Idea) =
    offerUndo(scope, snackbar, pad, removed)

private fun openIdeaExplicit(screenState: MutableState<Screen>, idea: Idea) {
    screenState.value = Screen.Open(idea.id, true)
}

private fun openIdeaById(screenState: MutableState<Screen>, id: String) {
    screenState.value = Screen.Open(id)
}

/**
 * The screen switches at once; the snackbar runs in its own coroutine so waiting on it never holds
 * back navigation.
 */
private fun openAndNotify(scope: CoroutineScope, screenState: MutableState<Screen>, snackbar: SnackbarHostState, idea: Idea) {
    screenState.value = Screen.Open(idea.id)
    scope.launch { notifyOpened(snackbar) }
}

/**
 * Opens the copy by its own id, not the source idea's.
 */
private fun openCopiedIdea(scope: CoroutineScope, screenState: MutableState<Screen>, snackbar: SnackbarHostState, copy: Idea) {
    screenState.value = Screen.Open(copy.id)
    scope.launch { notifyCopied(snackbar) }
}
