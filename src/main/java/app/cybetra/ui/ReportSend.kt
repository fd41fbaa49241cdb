package app.cybetra.ui

import androidx.compose.runtime.MutableState

/** Sends the report, then marks whether it failed and clears the busy flag. */
suspend fun sendReport(
    onSend: suspend (String, String) -> Boolean,
    reason: MutableState<String>,
    note: MutableState<String>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val reported = onSend(reason.value, note.value)
    // A false result from onSend marks the report failed; busy clears either way.
    failed.value = !reported
    busy.value = false
}
