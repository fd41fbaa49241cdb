package app.cybetra.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stop this voice message's playback, if it's the one playing, when its
 * composable leaves the tree.
 */
private class VoicePlayerStopOnDispose(
    private val device: DeviceKit,
    private val url: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Also runs when the effect's keys change, not only when leaving the tree.
        VoicePlayback.stopIfPlaying(device, url)
    }
}
