package app.cybetra.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import app.cybetra.core.Ads
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
  ads: Ads,
  onPinAt: (Idea, IntOffset, IntSize) -> Unit,
  scope: CoroutineScope,
  autoFocus: Boolean,
  prefill: Prefill,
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
          onPadIdeaSelected(screenState, idea)
        },
        onSearch = { setScreen(screenState, Screen.Search) },
        onSettings = { setScreen(screenState, Screen.Settings) },
        canClose = onDone,
        locked = showLocked,
        ads = ads,
        onPinAt = onPinAt,
        onPin = { idea: Idea ->
          onIdeaPinned(scope, snackbar, pad, idea)
        },
        onNote = { text: String ->
          onNoteSubmitted(scope, snackbar, text)
        },
        autoFocus = autoFocus,
        notes = notes,
        // Jot goes to the external notes, the notes screen, or notes what is playing, whichever is available.
        onJot = when {
          // Order sets precedence: external notes first, then the notes screen, then noting what
          // is playing. If none applies, onJot is null.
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
      // With no notes available, this branch shows nothing. notesFallbackEffect runs once in an
      // effect instead, so the screen state is not written during composition.
      if (notes == null) LaunchedEffect(Unit) { notesFallbackEffect(screenState) }
      else NotesScreen(
        notes = notes,
        pad = pad,
        onBack = { setScreen(screenState, Screen.Pad) },
        onOpenIdea = { idea: Idea ->
          onNotesIdeaSelected(scope, screenState, snackbar, idea)
        },
      )
    }
    Screen.Search -> SearchScreen(
      pad = pad,
      state = readPadState(padState),
      onOpen = { idea: Idea ->
        onSearchIdeaSelected(screenState, idea)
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
        onCommunityIdeaSelected(scope, screenState, snackbar, idea)
      },
      onSearchBrowser = { text: String ->
        onCommunityQuerySubmitted(screenState, text)
      },
    )
    Screen.Activity -> {
      ActivityScreen(
        pad = pad,
        state = readPadState(padState),
        onOpen = { idea: Idea ->
          onActivityIdeaSelected(screenState, idea)
        },
        onBack = { setScreen(screenState, Screen.Pad) },
      )
    }
    is Screen.Open -> {
      // The id may no longer resolve to an idea. In that case the pager is skipped and
      // missingIdeaEffect handles the screen instead.
      val idea: Idea? = pad.current(screen.id)
      if (idea == null) {
        // The screen change runs in an effect, so it happens after composition rather than during
        // it. Keying on Unit starts it once for as long as this branch stays composed.
        LaunchedEffect(Unit) {
          missingIdeaEffect(screenState)
        }
      } else {
        // The pager pages over the ids of all ideas in the current pad state, starting at the
        // resolved idea.
        IdeaPager(
          pad = pad,
          allIds = readPadState(padState).ideas.map { it.id },
          startId = idea.id,
          showReflection = screen.thread,
          onBack = { setScreen(screenState, Screen.Pad) },
          onInterestingIdea = { scope.launch { showIdeaSnackbar(snackbar) } },
          onOpenIdea = { item: Idea ->
            onOpenIdeaPinned(scope, snackbar, pad, item)
          },
          onPin = onPinAt,
        )
      }
    }
  }
}

private fun onTabSelected(
  device: DeviceKit,
  screenState: MutableState<Screen>,
  moreOpenState: MutableState<Boolean>,
  t: Tab,
) {
  // The tick fires for every tab, More included, before any state changes.
  device.tick()
  when (t) {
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
