package app.cybetra.ui

import androidx.compose.runtime.MutableState

/** Switch the current screen to the pad. */
internal fun openPad(screenState: MutableState<Screen>) {
    // Writing the state recomposes whatever reads screenState, replacing any open note.
    screenState.value = Screen.Pad
}
