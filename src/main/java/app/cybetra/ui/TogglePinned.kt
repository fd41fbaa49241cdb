package app.cybetra.ui

import app.cybetra.core.Idea
import app.cybetra.core.Pad

/** Flips the pinned state of [idea]. */
private suspend fun togglePinned(pad: Pad, idea: Idea, pinned: Boolean) {
    // Writes the inverse of the caller's pinned value, not the idea's stored state.
    pad.setPinned(idea.id, !pinned)
}
