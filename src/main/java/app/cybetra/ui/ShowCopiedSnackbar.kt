package app.cybetra.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Confirm a "copied" action on the shared [snackbar]. Call from a coroutine.
 */
internal suspend fun showCopiedSnackbar(snackbar: SnackbarHostState) {
    // Suspends until this snackbar is dismissed. A call made while another is showing waits its
    // turn.
    snackbar.showSnackbar("Copied")
}
