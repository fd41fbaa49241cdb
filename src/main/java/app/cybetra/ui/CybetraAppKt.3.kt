package app.cybetra.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.cybetra.core.Activity
import app.cybetra.core.Ads
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.listOfNotNull

class CybetraAppKt {
    // Main window content: sign-in, lock screen or the tabbed shell, with the snackbar host on top.
    @Composable
    private fun CybetraAppBody(
        fill: Modifier,
        edgeToEdge: Boolean,
        signIn: SignIn,
        pad: Pad,
        scope: CoroutineScope,
        lock: AppLock?,
        mode: Mode,
        device: DeviceKit,
        snackbar: SnackbarHostState,
        state: State<PadState>,
        locked: State<Boolean>,
        screen: MutableState<Screen>,
        openNotes: () -> Unit,
        notes: Notes?,
        focusSignal: Int,
        onDone: () -> Unit,
        ads: Ads,
        onPinAt: (String, String, String) -> Unit,
        autoFocus: Boolean,
        prefill: Prefill,
        dictator: Dictator?
    ) {
        // Insets padding applies only edge-to-edge. Otherwise the window already keeps content
        // clear of the system bars.
        val padModifier = fill.then(
            if (edgeToEdge) Modifier.safeDrawingPadding() else Modifier,
        )
        Box(
            modifier = padModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            val padState = padState(state)
            when {
                // Until the state is ready, no screen is drawn and the box holds only the snackbar
                // host.
                !padState.ready -> Unit
                // This check comes before the lock check, so a signed-out user sees sign-in and
                // never the lock screen.
                padState.session == null -> SignInScreen(signIn, pad.origin) { session ->
                    signInSucceeded(scope, pad, session)
                }
                // The lock screen needs all three conditions: locked, a non-null lock and Full
                // mode. In any other mode, or with no lock, the normal content shows even while
                // `locked` is true.
                isLocked(locked) && lock != null && mode == Mode.Full ->
                    LockScreen(device, onUnlocked = lock::unlocked)
                else -> {
                    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                        // The bottom bar is hidden while the soft keyboard is showing.
                        val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
                        val activeTab = tabOf(currentScreen(screen))
                        val showBar = mode == Mode.Full && activeTab != null && !keyboardVisible
                        // Remembered inside this branch, so the More sheet's open flag resets to
                        // closed whenever this branch leaves composition, such as when the lock
                        // screen takes over.
                        val moreOpen = remember { mutableStateOf(false) }
                        val askAgent = rememberAskAgent(pad, onMessage = { onSnackbarText(scope, snackbar, it) })
                        // `weight(1f)` gives the content all height left over by the bar, which
                        // keeps the bar at the bottom.
                        Box(Modifier.weight(1f)) {
                            AnimatedContent(
                                targetState = currentScreen(screen),
                                transitionSpec = { screenTransition(this) },
                            ) { target ->
                                screenContent(this, lock, openNotes, notes, screen, device, pad, mode, focusSignal, onDone, ads, onPinAt, scope, autoFocus, prefill, dictator, state, locked, snackbar, target)
                            }
                        }
                        if (showBar) {
                            // `listOfNotNull` drops the Notes tab when `notes` is null, so the bar
                            // then has four tabs.
                            BottomBar(
                                selected = activeTab,
                                tabs = listOfNotNull(
                                    Tab.Pad,
                                    Tab.Community,
                                    Tab.Notes.takeIf { notes != null },
                                    Tab.Activity,
                                    Tab.More,
                                ),
                                ideasBadge = Activity.badge(padState(state).ideas),
                                onSelect = { tab ->
                                    onTabSelected(device, screen, moreOpen, tab)
                                },
                            )
                        }
                        // The More sheet overlays the content while open.
                        if (moreOpen.value) {
                            MoreSheet(
                                pad,
                                onDismiss = { moreOpen.value = false },
                                onOpenSettings = { screen.value = Screen.Settings },
                                onOpenAbout = { screen.value = Screen.About },
                                onAskNow = { askAgent.ask() },
                            )
                        }
                    }
                }
            }
            // Drawn after the `when` so it sits above every branch. Snackbars still show during
            // sign-in, on the lock screen and before the state is ready.
            SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }
    }
}
