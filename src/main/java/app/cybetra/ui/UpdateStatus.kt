package app.cybetra.ui

import app.cybetra.core.Idea
import app.cybetra.core.Pad

/** Sets the status of [idea] to [next]. */
private suspend fun updateStatus(pad: Pad, idea: Idea, next: String) {
    // Only the idea's id reaches the pad; other fields are unused.
    pad.setStatus(idea.id, next)
}
