package app.cybetra.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.cybetra.core.DesktopChoice
import app.cybetra.core.Pad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Ask the agent": asks the pad to have a desktop listen, optionally for one
 * idea, and reports the outcome as a picker, a desktop hint or a message.
 */
class AskAgent(
    private val pad: Pad,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
) {
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        private set

    /** Desktops to pick from; null when no picker is open. */
    internal var choosing by mutableStateOf<List<DesktopChoice>?>(null)

    /** Message shown when a desktop is needed to take the job; null otherwise. */
    internal var needsDesktop by mutableStateOf<String?>(null)

    /**
     * Kept after ask so that a later pick resends for the same idea.
     */
    private var ideaId: String? = null

    fun ask(ideaId: String? = null) {
        this.ideaId = ideaId
        send(null)
    }

    /** After the picker: send to the chosen desktop. */
    internal fun pick(deviceId: String) {
        // The picker closes before sending; if a request is still running, this pick is dropped.
        choosing = null
        send(deviceId)
    }

    private fun send(deviceId: String?) {
        // While a request runs, further asks and picks are dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            val r = pad.listen(ideaId, deviceId)
            // Cleared before the outcome is shown, so a pick from the new picker can send.
            busy = false
            // Only the first true flag applies; only a plain outcome sets status and reaches
            // onMessage.
            when {
                r.choosing -> choosing = r.desktops
                r.needsDesktop -> needsDesktop = r.message
                else -> { status = r.message; onMessage(r.message) }
            }
        }
    }
}
