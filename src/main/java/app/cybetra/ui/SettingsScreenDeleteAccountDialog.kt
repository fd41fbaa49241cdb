package app.cybetra.ui

import androidx.compose.runtime.MutableState
import app.cybetra.core.Pad
import app.cybetra.core.friendly

/**
 * Dismisses only after deletion succeeds; a failure shows friendly text instead. Busy always
 * resets.
 */
suspend fun deleteAccountAndDismiss(pad: Pad, onDismiss: () -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        pad.deleteAccount()
        onDismiss()
    } catch (e: Exception) {
        setDeleteAccountError(error, e.friendly())
    } finally {
        setDeleteAccountBusy(busy, false)
    }
}
