package app.cybetra.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.cybetra.core.Ads
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import coil3.PlatformContext
import coil3.compose.setSingletonImageLoaderFactory
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The Cybetra app root. It sets up the image loader, follows the pad and lock state,
 * runs the app-lock, private-screen and ads effects, and provides [LocalDevice] to the content.
 */
@Composable
fun CybetraApp(
  pad: Pad,
  signIn: SignIn,
  device: DeviceKit = PlainDevice,
  lock: AppLock? = null,
  mode: Mode = Mode.Full,
  /** Signal that increments when the system asks for the full view. */
  focusSignal: Int = 0,
  /** Where a fresh launch starts. */
  startScreen: Screen = Screen.Pad,
  /** Handback to the hosting container. */
  onDone: () -> Unit = {},
  /** Draw under the system bars. */
  edgeToEdge: Boolean = false,
  /** Ads, started once there is a session; null shows none. */
  ads: Ads? = null,
  /** Should the pad take the keyboard the moment it shows? */
  autoFocus: Boolean = true,
  /** Called with a pinned idea and its position; by default it is ignored. */
  onPinAt: (Idea, Int, Int) -> Unit = { _, _, _ -> },
  /** The live notes behind the conversation. */
  notes: Notes? = null,
  /** Opens the notes page; null where the host has none. */
  openNotes: (() -> Unit)? = null,
  /** What to prefill; null where there is nothing to prefill. */
  prefill: Prefill? = null,
  /** The dictation listener; defaults to [notes] taken as a [Dictator]. */
  dictator: Dictator? = notes as Dictator?,
  modifier: Modifier = Modifier,
) {
  // One image loader for the whole app, rebuilt when the pad changes.
  setSingletonImageLoaderFactory(
    remember(pad) { { ctx: PlatformContext -> buildImageLoader(pad, ctx) } },
  )

  // Every pad state change recomposes this root; the effects below restart only when their keys
  // change.
  val state by pad.state.collectAsState()
  // Without a lock there is nothing to lock: never locked.
  val locked by (lock?.locked ?: remember { MutableStateFlow(false) }).collectAsState()

  // Once ready, apply the app-lock setting.
  LaunchedEffect(state.ready, state.device.appLock) {
    // Keyed on both values, so the lock setting is applied again whenever it changes, but never
    // before the pad reports ready.
    if (state.ready) lock?.foreground(state.device.appLock)
  }
  // Keep the private-screen setting applied on the device.
  LaunchedEffect(state.device.privateScreens) {
    // Unlike the app-lock, this does not wait for ready: it runs on first composition and again
    // whenever the setting changes.
    device.setPrivateScreen(state.device.privateScreens)
  }

  // Ads start once there is a session.
  LaunchedEffect(state.session != null) { if (state.session != null) ads?.start() }

  // Both the splash and the content read the same device through LocalDevice.
  CompositionLocalProvider(LocalDevice provides device) {
    // While handshaking, only the splash shows. The content is built as a lambda so both branches
    // share one call site below.
    val screen: @Composable () -> Unit = if (state.handshaking) {
      { CybetraSplash(modifier = modifier) }
    } else cybetraContent(
      state,
      startScreen,
      focusSignal,
      mode,
      device,
      modifier,
      edgeToEdge,
      signIn,
      pad,
      lock,
      locked,
      openNotes,
      notes,
      onDone,
      ads,
      onPinAt,
      autoFocus,
      prefill,
      dictator,
    )
    // With edge-to-edge on, the chosen screen is drawn inside PreviewFrame rather than called
    // directly.
    if (edgeToEdge) PreviewFrame(content = screen) else screen()
  }
}
