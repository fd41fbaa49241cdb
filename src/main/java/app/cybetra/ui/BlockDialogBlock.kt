package app.cybetra.ui

import androidx.compose.runtime.MutableState

private suspend fun blockDialogBlock(
    onBlock: suspend () -> Boolean,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val ok = onBlock()
    // Failed mirrors each result, so a later success clears an earlier failure.
    failed.value = !ok
    busy.value = false
}
