package app.cybetra.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Show an arbitrary message on the shared snackbar. Call from a coroutine.
 */
internal suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    // Suspends until dismissed. Queued messages show one at a time, in call order.
    snackbar.showSnackbar(msg)
}
