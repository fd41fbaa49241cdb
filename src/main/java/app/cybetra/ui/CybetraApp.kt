package app.cybetra.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.cybetra.core.Activity
import app.cybetra.core.Ads
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.Session
import app.cybetra.core.SignIn
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import app.cybetra.platform.platformHttpClient
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.crossfade
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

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
  dictator: Dictator? = notes,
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
  // Thread replies are long-polled while a session lives, a restored one as well as a new one.
  LaunchedEffect(state.session) { state.session?.let { pollReplies(pad, it) } }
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

/**
 * The app root: the pad's appearance picks the theme, and the app body fills it.
 */
private fun cybetraContent(
    padState: PadState,
    startScreen: Screen,
    focusSignal: Int,
    mode: Mode,
    device: DeviceKit,
    modifier: Modifier,
    edgeToEdge: Boolean,
    signIn: SignIn,
    pad: Pad,
    lock: AppLock?,
    isLocked: Boolean,
    openNotes: (() -> Unit)?,
    notes: Notes?,
    onDone: () -> Unit,
    ads: Ads?,
    onPinAt: (Idea, Int, Int) -> Unit,
    autoFocus: Boolean,
    prefill: Prefill?,
    dictator: Dictator?,
): @Composable () -> Unit = {
    // The root's latest values, held as states the body reads.
    val state = rememberUpdatedState(padState)
    val locked = rememberUpdatedState(isLocked)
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
    lock: AppLock?,
    state: State<PadState>,
    locked: State<Boolean>,
    openNotes: (() -> Unit)?,
    notes: Notes?,
    onDone: () -> Unit,
    ads: Ads?,
    onPinAt: (Idea, Int, Int) -> Unit,
    autoFocus: Boolean,
    prefill: Prefill?,
    dictator: Dictator?,
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on both inputs, so bumping focusSignal returns to startScreen even when startScreen
    // itself is unchanged, discarding any screen the user navigated to.
    val shown = remember(startScreen, focusSignal) { mutableStateOf(startScreen) }
    // Only the pad screen in a non-full mode keeps its own size; every other case fills the
    // screen.
    val scalable = mode == Mode.Full || shown.value != Screen.Pad
    // The same modifier goes to the surface and to CybetraAppBody, so both agree on filling the
    // screen.
    val fill = if (scalable) Modifier.fillMaxSize() else Modifier
    val dark = PadTheme.colors.isDark
    // Runs on first composition and again only when the dark flag flips.
    LaunchedEffect(dark) { device.onTheme(dark) }
    Surface(modifier = modifier.then(fill), color = PadTheme.colors.canvas, contentColor = PadTheme.colors.ink) {
        CybetraAppBody(
            fill,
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

/** Asks the device to unlock and calls [onUnlocked] once it succeeds. */
private fun askUnlock(device: DeviceKit, onUnlocked: () -> Unit) {
    // A failed or cancelled prompt does nothing, leaving the app locked until the user retries.
    device.unlock("Unlock Cybetra") { ok -> if (ok) onUnlocked() }
}

/** Shown while the app is locked: prompts for unlock and offers a button to retry. */
@Composable
private fun LockScreen(device: DeviceKit, onUnlocked: () -> Unit) {
    // Prompts once on entry where the device has a prompt (else it would pass at once); the button below asks again.
    LaunchedEffect(Unit) { if (device.canUnlock) askUnlock(device, onUnlocked) }
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Rounded.Lock, "Locked", Modifier.size(56.dp), tint = PadTheme.colors.ink)
        Spacer(Modifier.height(20.dp))
        Text("Cybetra is locked")
        Spacer(Modifier.height(24.dp))
        // "Unlock with…" so a failed prompt can be retried (the entry prompt fires once).
        Button(onClick = { askUnlock(device, onUnlocked) }) {
            Text(if (device.canUnlock) "Unlock with ${device.unlockLabel}" else "Unlock")
        }
    }
}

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
    openNotes: (() -> Unit)?,
    notes: Notes?,
    focusSignal: Int,
    onDone: () -> Unit,
    ads: Ads?,
    onPinAt: (Idea, Int, Int) -> Unit,
    autoFocus: Boolean,
    prefill: Prefill?,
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
        val padState = readPadState(state)
        when {
            // Until the state is ready, no screen is drawn and the box holds only the snackbar
            // host.
            !padState.ready -> Unit
            // This check comes before the lock check, so a signed-out user sees sign-in and
            // never the lock screen.
            padState.session == null -> SignInScreen(signIn, pad.origin) { session ->
                startSessionSync(scope, pad, session)
            }
            // The lock screen needs all three conditions: locked, a non-null lock and Full
            // mode. In any other mode, or with no lock, the normal content shows even while
            // `locked` is true.
            readLocked(locked) && lock != null && mode == Mode.Full ->
                LockScreen(device, onUnlocked = lock::unlocked)
            else -> {
                Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                    // The bottom bar is hidden while the soft keyboard is showing.
                    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
                    val activeTab = tabOf(getScreen(screen))
                    val showBar = mode == Mode.Full && activeTab != null && !keyboardVisible
                    // Remembered inside this branch, so the More sheet's open flag resets to
                    // closed whenever this branch leaves composition, such as when the lock
                    // screen takes over.
                    val moreOpen = remember { mutableStateOf(false) }
                    val askAgent = rememberAskAgent(pad, onMessage = { askAgentFromSnackbar(scope, snackbar, it) })
                    // `weight(1f)` gives the content all height left over by the bar, which
                    // keeps the bar at the bottom.
                    Box(Modifier.weight(1f)) {
                        AnimatedContent(
                            targetState = getScreen(screen),
                            transitionSpec = { cybetraContentTransform(this) },
                        ) { target ->
                            cybetraAppContent(lock, openNotes, notes, screen, device, pad, mode, focusSignal, onDone, ads, onPinAt, scope, autoFocus, prefill, dictator, state, locked, snackbar, target)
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
                            ideasBadge = Activity.badge(readPadState(state).ideas),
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
                    AskAgentDialog(askAgent)
                }
            }
        }
        // Drawn after the `when` so it sits above every branch. Snackbars still show during
        // sign-in, on the lock screen and before the state is ready.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }
}

// Screen routing of the app shell: picks the composable for each screen and wires up the callbacks
// that change the current screen.
@Composable
private fun AnimatedContentScope.cybetraAppContent(
  lock: AppLock?,
  openNotes: (() -> Unit)?,
  notes: Notes?,
  screenState: MutableState<Screen>,
  device: DeviceKit,
  pad: Pad,
  mode: Mode,
  focusSignal: Int,
  onDone: () -> Unit,
  ads: Ads?,
  onPinAt: (Idea, Int, Int) -> Unit,
  scope: CoroutineScope,
  autoFocus: Boolean,
  prefill: Prefill?,
  dictator: Dictator?,
  padState: State<PadState>,
  locked: State<Boolean>,
  snackbar: SnackbarHostState,
  screen: Screen,
) {
  when (screen) {
    Screen.Pad -> {
      val state: PadState = readPadState(padState)
      // The bar shows as locked only when a lock exists. A locked state with a null lock is
      // ignored.
      val showLocked: Boolean = readLocked(locked) && lock != null
      QuickBar(
        pad = pad,
        state = state,
        mode = mode,
        focusSignal = focusSignal,
        onOpen = { idea: Idea ->
          openIdeaScreen(screenState, idea)
        },
        onSearch = { setScreen(screenState, Screen.Search) },
        onSettings = { setScreen(screenState, Screen.Settings) },
        onDone = onDone,
        captureOnly = showLocked,
        ads = ads,
        onPinAt = onPinAt,
        onDeleted = { idea: Idea ->
          onRemovedUndoable(scope, snackbar, pad, idea)
        },
        onMessage = { text: String ->
          showSnackbarMsg(scope, snackbar, text)
        },
        autoFocus = autoFocus,
        notes = notes,
        // Jot goes to the external notes, the notes screen, or notes what is playing, whichever is available.
        onNotes = when {
          // Order sets precedence: external notes first, then the notes screen, then noting what
          // is playing. If none applies, onNotes is null.
          openNotes != null -> openNotes
          notes != null -> { -> setScreen(screenState, Screen.Notes) }
          device.canNoteWhatsPlaying -> device::noteWhatsPlaying
          else -> null
        },
        prefill = prefill,
        dictator = dictator,
      )
    }
    Screen.Notes -> {
      // With no notes available, this branch shows nothing. openPad runs once in an
      // effect instead, so the screen state is not written during composition.
      if (notes == null) LaunchedEffect(Unit) { openPad(screenState) }
      else NotesScreen(
        notes = notes,
        pad = pad,
        onBack = { setScreen(screenState, Screen.Pad) },
        onOpenIdea = { idea: Idea ->
          openAndNotify(scope, screenState, snackbar, idea)
        },
      )
    }
    Screen.Search -> SearchScreen(
      pad = pad,
      state = readPadState(padState),
      onOpen = { idea: Idea ->
        openIdeaFromPicker(screenState, idea)
      },
      onBack = { setScreen(screenState, Screen.Pad) },
    )
    Screen.Settings -> SettingsScreen(
      pad = pad,
      state = readPadState(padState),
      onBack = { setScreen(screenState, Screen.Pad) },
      onAbout = { setScreen(screenState, Screen.About) },
    )
    Screen.About -> AboutScreen(
      pad = pad,
      onBack = { setScreen(screenState, Screen.Pad) },
    )
    Screen.Community -> CommunityScreen(
      pad = pad,
      onBack = { setScreen(screenState, Screen.Pad) },
      onOpenIdea = { idea: Idea ->
        openCopiedIdea(scope, screenState, snackbar, idea)
      },
      onSearchBrowser = { text: String ->
        openIdeaById(screenState, text)
      },
    )
    Screen.Activity -> {
      ActivityScreen(
        pad = pad,
        state = readPadState(padState),
        onOpen = { idea: Idea ->
          openIdeaThread(screenState, idea)
        },
        onBack = { setScreen(screenState, Screen.Pad) },
      )
    }
    is Screen.Open -> {
      // The id may no longer resolve to an idea. In that case the pager is skipped and
      // openPad, run in an effect, handles the screen instead.
      val idea: Idea? = pad.current(screen.id)
      if (idea == null) {
        // The screen change runs in an effect, so it happens after composition rather than during
        // it. Keying on Unit starts it once for as long as this branch stays composed.
        LaunchedEffect(Unit) {
          openPad(screenState)
        }
      } else {
        // The pager pages over the ids of the ideas in view (private mode hides some), starting
        // at the resolved idea.
        IdeaPager(
          pad = pad,
          ids = readPadState(padState).inView.map { it.id },
          startId = idea.id,
          atThread = screen.thread,
          onBack = { setScreen(screenState, Screen.Pad) },
          onCopied = { scope.launch { showCopiedSnackbar(snackbar) } },
          onDeleted = { item: Idea ->
            onRemovedUndoableAlt(scope, snackbar, pad, item)
          },
          onPinAt = onPinAt,
        )
      }
    }
  }
}

private fun onTabSelected(
  device: DeviceKit,
  screenState: MutableState<Screen>,
  moreOpenState: MutableState<Boolean>,
  tab: Tab,
) {
  // The tick fires for every tab, More included, before any state changes.
  device.tick()
  when (tab) {
    Tab.Pad -> setScreen(screenState, Screen.Pad)
    Tab.Community -> setScreen(screenState, Screen.Community)
    Tab.Notes -> setScreen(screenState, Screen.Notes)
    Tab.Activity -> setScreen(screenState, Screen.Activity)
    // More changes no screen; it only raises the open flag, so the current screen stays
    // underneath.
    Tab.More -> setMoreOpen(moreOpenState, true)
  }
}

private fun isMoreOpen(moreOpenState: MutableState<Boolean>): Boolean = moreOpenState.value

private fun setMoreOpen(moreOpenState: MutableState<Boolean>, open: Boolean) {
  moreOpenState.value = open
}

private fun getScreen(screenState: MutableState<Screen>): Screen = screenState.value

private fun setScreen(screenState: MutableState<Screen>, screen: Screen) {
  screenState.value = screen
}

/**
 * A horizontal pager of the flat `ids` list, landing on [startId] — swiping moves
 * to the adjacent idea. If [startId] isn't in `ids`, the idea shows standalone
 * with no paging.
 */
@Composable
private fun IdeaPager(
    pad: Pad,
    ids: List<String>,
    startId: String,
    atThread: Boolean = false,
    onBack: () -> Unit,
    onCopied: () -> Unit,
    onDeleted: (Idea) -> Unit,
    onPinAt: (Idea, Int, Int) -> Unit,
) {
    // indexOf returns the first match, so a duplicated id always lands on its earliest position.
    val start = ids.indexOf(startId)
    if (start < 0) {
        pad.current(startId)?.let { IdeaDetail(pad, it.id, onBack, onDeleted, onCopied, onPinAt) }
        return
    }
    // initialPage is read only when the state is first created. pageCount is a lambda, so it picks
    // up a changed ids size.
    val pagerState = rememberPagerState(initialPage = start, pageCount = { ids.size })
    // Paging is disabled while editing.
    val editing = remember { mutableStateOf(false) }
    // The idea on screen, read again only when the pager settles. After a reorder (a tick or an
    // edit moves the idea to the front) the pager can keep the page at the old index composed off
    // screen; it must not take the shared flag, or its editor takes focus and pulls the pager to it.
    val shownId = remember(pagerState.settledPage) { ids.getOrNull(pagerState.settledPage) }
    // Keys are ids, so per-page state follows the idea rather than its position. An index out of
    // range falls back to the page number. One editing flag is shared by the pages.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 0,
        key = { page -> ids.getOrElse(page) { page } },
        userScrollEnabled = !editing.value,
    ) { page ->
        val id = ids.getOrNull(page) ?: return@HorizontalPager
        Box(Modifier.fillMaxSize()) {
            // In thread mode every page gets the starting id as lineageRoot, not its own id.
            IdeaDetail(
                pad, id, onBack, onDeleted, onCopied, onPinAt, onOpen = null,
                editing = if (id == shownId) editing else mutableStateOf(false),
                lineageRoot = if (atThread) ids.getOrNull(start) else null,
            )
            // Dot pager: which neighbor is one swipe away.
            if (ids.size > 1) {
                Row(
                    Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One dot per id. The current page's dot is 7dp, the rest are 5dp.
                    repeat(ids.size) { i ->
                        Box(
                            Modifier.size(if (i == page) 7.dp else 5.dp)
                                .clip(CircleShape)
                                .background(if (i == page) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)),
                        )
                    }
                }
            }
        }
    }
}

/** Show a snackbar offering to undo the deletion of [removed]. */
private fun offerUndo(scope: CoroutineScope, snackbar: SnackbarHostState, pad: Pad, removed: Idea) {
    // showSnackbar suspends until dismissed, so it runs in its own coroutine.
    scope.launch {
        val result = snackbar.showSnackbar(
            "Idea deleted", actionLabel = "Undo", duration = SnackbarDuration.Short,
        )
        // A timeout or swipe-away leaves the idea deleted.
        if (result == SnackbarResult.ActionPerformed) pad.restore(removed)
    }
}

/** Cross-fade between screens, both halves on the theme's snappy spec. */
private fun cybetraContentTransform(animatedContent: AnimatedContentTransitionScope<*>): ContentTransform {
    return fadeIn(PadTheme.snappy()) togetherWith fadeOut(PadTheme.snappy())
}

/** No-op handler. */
private fun ignoreIdea(idea: Idea, first: Int, second: Int) {
}

/** Image loader that fetches URIs through the pad's media HTTP client, with cross-fade. */
private fun buildImageLoader(pad: Pad, ctx: PlatformContext): ImageLoader {
    // Registers the fetcher for coil's Uri type, so URI images load through mediaHttpClient(pad).
    return ImageLoader.Builder(ctx)
        .components { add(KtorNetworkFetcherFactory(httpClient = { mediaHttpClient(pad) }), Uri::class) }
        .crossfade(true)
        .build()
}

private fun startSessionSync(scope: CoroutineScope, pad: Pad, session: Session) {
    // The sync lives in the caller's scope and is cancelled along with it.
    scope.launch { sessionSync(pad, session) }
}

private suspend fun sessionSync(pad: Pad, session: Session) = pad.signIn(session)

/** Long-polls for thread replies (each emits replyArrived) while this session lasts. */
private suspend fun pollReplies(pad: Pad, session: Session) {
    // A failed poll returns at once and empty, so an empty answer waits a moment before the next.
    while (pad.state.value.session == session) if (pad.replies(25, "desktop").isEmpty()) delay(1_000)
}

private fun askAgentFromSnackbar(scope: CoroutineScope, snackbar: SnackbarHostState, msg: String) {
    scope.launch { showSnackbarMessage(snackbar, msg) }
}

private fun openIdeaScreen(screenState: MutableState<Screen>, idea: Idea) {
    screenState.value = Screen.Open(idea.id)
}

private fun onRemovedUndoable(scope: CoroutineScope, snackbar: SnackbarHostState, pad: Pad, removed: Idea) =
    offerUndo(scope, snackbar, pad, removed)

private fun showSnackbarMsg(scope: CoroutineScope, snackbar: SnackbarHostState, msg: String) {
    scope.launch { showSnackbarMessage(snackbar, msg) }
}

private fun openIdeaFromPicker(screenState: MutableState<Screen>, idea: Idea) {
    screenState.value = Screen.Open(idea.id)
}

private fun onRemovedUndoableAlt(scope: CoroutineScope, snackbar: SnackbarHostState, pad: Pad, removed: Idea) =
    offerUndo(scope, snackbar, pad, removed)

private fun openIdeaThread(screenState: MutableState<Screen>, idea: Idea) {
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
    scope.launch { showCopiedSnackbar(snackbar) }
}

/** Switch the current screen to the pad. */
internal fun openPad(screenState: MutableState<Screen>) {
    // Writing the state recomposes whatever reads screenState, replacing any open note.
    screenState.value = Screen.Pad
}

/**
 * Confirm a "copied" action on the shared [snackbar]. Call from a coroutine.
 */
internal suspend fun showCopiedSnackbar(snackbar: SnackbarHostState) {
    // Suspends until this snackbar is dismissed. A call made while another is showing waits its
    // turn.
    snackbar.showSnackbar("Copied")
}

/**
 * Show an arbitrary message on the shared snackbar. Call from a coroutine.
 */
internal suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    // Suspends until dismissed. Queued messages show one at a time, in call order.
    snackbar.showSnackbar(msg)
}

/**
 * Deletes [idea]; `onDeleted` is called only after `pad.delete` has finished,
 * and only with the idea it actually removed.
 */
internal suspend fun deleteIdea(pad: Pad, idea: Idea, onDeleted: (Idea) -> Unit) {
    val deleted = pad.delete(idea.id)
    // A null result means nothing was removed, so onDeleted is skipped.
    if (deleted != null) onDeleted(deleted)
}

/** Full: the whole app. Quick: the pad alone, closed when done. */
enum class Mode { Full, Quick }

/** Shown while the pad reads its stored state. */
@Composable
private fun CybetraSplash(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { PadMark(44) }
}

/** Holds an edge-to-edge screen in the window's full size. */
@Composable
private fun PreviewFrame(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) { content() }
}

private fun readPadState(state: State<PadState>): PadState = state.value

private fun readLocked(locked: State<Boolean>): Boolean = locked.value

/** The tab a screen belongs to; screens outside the tabs have none. */
private fun tabOf(screen: Screen): Tab? = when (screen) {
    Screen.Pad -> Tab.Pad
    Screen.Community -> Tab.Community
    Screen.Notes -> Tab.Notes
    Screen.Activity -> Tab.Activity
    else -> null
}

@Composable
private fun BottomBar(selected: Tab, tabs: List<Tab>, ideasBadge: Int, onSelect: (Tab) -> Unit) {
    NavigationBar(containerColor = PadTheme.colors.surface) {
        tabs.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = {
                    BadgedBox(badge = { if (tab == Tab.Activity && ideasBadge > 0) Badge { Text("$ideasBadge") } }) {
                        Icon(
                            when (tab) {
                                Tab.Pad -> Icons.Rounded.Edit
                                Tab.Community -> Icons.Rounded.Public
                                Tab.Notes -> Icons.Rounded.Mic
                                Tab.Activity -> Icons.Rounded.Notifications
                                Tab.More -> Icons.Rounded.MoreHoriz
                            },
                            null,
                        )
                    }
                },
                label = { Text(tab.name) },
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoreSheet(
    pad: Pad,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onAskNow: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            listOf("Settings" to onOpenSettings, "About" to onOpenAbout, "Ask now" to onAskNow).forEach { (label, act) ->
                TextButton(onClick = { onDismiss(); act() }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
}

@Composable
private fun rememberAskAgent(pad: Pad, onMessage: (String) -> Unit): AskAgent {
    val scope = rememberCoroutineScope()
    val message = rememberUpdatedState(onMessage)
    return remember(pad) { AskAgent(pad, scope) { message.value(it) } }
}

/** The agent's answer that needs the user: a desktop to pick, or a desktop still needed. */
@Composable
private fun AskAgentDialog(agent: AskAgent) {
    agent.choosing?.let { desktops ->
        AlertDialog(
            onDismissRequest = { agent.choosing = null },
            confirmButton = { TextButton(onClick = { agent.choosing = null }) { Text("Cancel") } },
            title = { Text("Pick a computer") },
            text = {
                Column { desktops.forEach { d -> TextButton(onClick = { agent.pick(d.deviceId) }) { Text(d.label) } } }
            },
        )
    }
    agent.needsDesktop?.let { msg ->
        AlertDialog(
            onDismissRequest = { agent.needsDesktop = null },
            confirmButton = { TextButton(onClick = { agent.needsDesktop = null }) { Text("OK") } },
            text = { Text(msg) },
        )
    }
}

/** An HTTP client for images that sends the session's token to the pad's own origin. */
private fun mediaHttpClient(pad: Pad): HttpClient = platformHttpClient().config {
    install(createClientPlugin("MediaToken") {
        onRequest { request, _ ->
            val token = pad.state.value.session?.token
            if (token != null && request.url.buildString().startsWith(pad.origin)) {
                request.headers.append(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    })
}

private suspend fun notifyOpened(snackbar: SnackbarHostState) {
    showSnackbarMessage(snackbar, "Opened from your notes")
}
