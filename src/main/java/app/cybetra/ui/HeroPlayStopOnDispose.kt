package app.cybetra.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stop this hero's playback if it's currently the one playing. Keyed off the
 * url we were started on, so a different playback that took over is left alone.
 */
private class HeroPlayStopOnDispose(
    private val device: DeviceKit,
    private val url: String,
) : DisposableEffectResult {
    /**
     * Runs on leaving composition and on key changes, so only the url captured at start is
     * considered.
     */
    override fun dispose() {
        VoicePlayback.stopIfPlaying(device, url)
    }
}
