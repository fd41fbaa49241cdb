package app.cybetra.ui

import app.cybetra.core.Pad

/**
 * Must be called from a coroutine; suspends until pad.signOut returns.
 */
internal suspend fun signOut(pad: Pad) {
    pad.signOut()
}
