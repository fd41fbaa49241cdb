package app.cybetra.ui

import androidx.compose.runtime.DisposableEffectResult
import app.cybetra.core.Pad

/**
 * Clear the pad's on-screen thread mark. Only clears our own id,
 * so a newer thread's screen that's already taken it over is left untouched.
 */
private class ClearThreadOnDispose(
    private val pad: Pad,
    private val ideaId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Comparing first keeps an older screen's dispose, which may run after a newer screen's
        // setup, from erasing it.
        if (pad.threadOnScreen == ideaId) pad.threadOnScreen = null
    }
}
