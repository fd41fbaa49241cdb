package app.cybetra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cybetra.core.Ads
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.SignIn
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes

/**
 * The app root: the pad's appearance picks the theme, and the app body fills it.
 */
@Composable
fun CybetraApp(
    pad: Pad,
    signIn: SignIn,
    device: DeviceKit,
    lock: AppLock,
    mode: Mode = Mode.Full,
    focusSignal: Int = 0,
    startScreen: Screen = Screen.Pad,
    onDone: () -> Unit,
    edgeToEdge: Boolean = false,
    ads: Ads,
    autoFocus: Boolean,
    onPinAt: (String, Int, Int) -> Unit,
    notes: Notes,
    openNotes: () -> Unit,
    prefill: Prefill,
    dictator: Dictator,
    modifier: Modifier = Modifier,
) {
    // Built once per entry into composition; a different pad passed later keeps the state made
    // from the first one.
    val state = remember { composeState(pad.state) }
    val locked = lock.locked
    CybetraTheme(state.value.appearance) {
        CybetraContent(
            startScreen = startScreen,
            openNotes = openNotes,
            focusSignal = focusSignal,
            modifier = modifier, edgeToEdge = edgeToEdge, signIn = signIn, pad = pad, lock = lock, state = state,
            locked = locked, notes = notes, onDone = onDone, ads = ads, onPinAt = onPinAt,
            autoFocus = autoFocus, prefill = prefill, dictator = dictator, device = device, mode = mode,
        )
    }
}

/**
 * The app body inside the themed surface. The surface fills the screen unless a non-full mode shows the pad;
 * the device follows the theme's dark flag.
 */
@Composable
private fun CybetraContent(
    startScreen: Screen,
    focusSignal: Int,
    mode: Mode,
    device: DeviceKit,
    modifier: Modifier,
    edgeToEdge: Boolean,
    signIn: SignIn,
    pad: Pad,
    lock: AppLock,
    state: State<PadState>,
    locked: State<Boolean>,
    openNotes: () -> Unit,
    notes: Notes,
    onDone: () -> Unit,
    ads: Ads,
    onPinAt: (String, Int, Int) -> Unit,
    autoFocus: Boolean,
    prefill: Prefill,
    dictator: Dictator,
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on both inputs, so bumping focusSignal returns to startScreen even when startScreen
    // itself is unchanged, discarding any screen the user navigated to.
    var shown by remember(startScreen, focusSignal) { mutableStateOf(startScreen) }
    // Only the pad screen in a non-full mode keeps its own size; every other case fills the
    // screen.
    val scalable = mode == Mode.Full || shown != Screen.Pad
    // The same modifier goes to the surface and to screenContent, so both agree on filling the
    // screen.
    val padding = if (scalable) Modifier.fillMaxSize() else Modifier
    val dark = PadTheme.colors.isDark
    // Runs on first composition and again only when the dark flag flips.
    LaunchedEffect(dark) { device.setDark(dark) }
    Surface(modifier = modifier.then(padding), color = PadTheme.colors.canvas, contentColor = PadTheme.colors.ink) {
        screenContent(
            padding,
            edgeToEdge,
            signIn,
            pad,
            scope,
            lock,
            mode,
            device,
            snackbar,
            state,
            locked,
            shown,
            openNotes,
            notes,
            focusSignal,
            onDone,
            ads,
            onPinAt,
            autoFocus,
            prefill,
            dictator,
        )
    }
}

/** One page of the idea pager: the detail screen for the idea at [page], if it still exists. */
@Composable
private fun IdeaPage(
    ids: List<String>,
    atThread: Boolean,
    start: Int,
    pad: Pad,
    onBack: () -> Unit,
    onDeleted: (Int) -> Unit,
    onCopied: () -> Unit,
    onPinAt: (String, Int, Int) -> Unit,
    editing: MutableState<Boolean>,
    pager: PagerScope,
    page: Int,
) {
    // A page past the end of ids, or an id the pad no longer returns, renders nothing.
    val idea = ids.getOrNull(page)?.let { pad.current(it) } ?: return
    // Remembered without keys, so IdeaDetail gets the same callback on every recomposition; it
    // writes to the editing state captured first.
    val onEdit = remember { { now: Boolean -> editing.value = now } }
    // Position is one-based, e.g. page 0 of 5 ids shows as (1, 5). The last flag is true only on
    // the start page of a thread.
    IdeaDetail(
        pad,
        idea,
        onBack,
        onDeleted,
        onCopied,
        onPinAt,
        Pair(page + 1, ids.size),
        onEdit,
        atThread && page == start,
    )
}

/** Asks the device to unlock and calls [onUnlocked] once it succeeds. */
private fun askUnlock(device: DeviceKit, onUnlocked: () -> Unit) {
    // A failed or cancelled prompt does nothing, leaving the app locked until the user retries.
    device.unlock("Unlock Cybetra") { ok -> if (ok) onUnlocked() }
}

/** Shown while the app is locked: prompts for unlock and offers a button to retry. */
@Composable
private fun LockScreen(device: DeviceKit, onUnlocked: () -> Unit) {
    // Prompts once on entry; the button below asks again.
    LaunchedEffect(Unit) { askUnlock(device, onUnlocked) }
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Ic('\uea75'), "Locked", size = 56.dp, tint = PadTheme.colors.ink)
        Spacer(Modifier.height(20.dp))
        Text("Cybetra is locked")
        Spacer(Modifier.height(24.dp))
        // "Unlock with…" so a failed prompt can be retried (the entry prompt fires once).
        Button(onClick = { askUnlock(device, onUnlocked) }) {
            Text("Unlock with ${device.unlockLabel}")
        }
    }
}

/** The pager key for page [i]: its id, or the page number as text past the end of [ids]. */
private fun idAt(ids: List<String>, i: Int): Any = if (i in ids.indices) ids[i] else i.toString()
