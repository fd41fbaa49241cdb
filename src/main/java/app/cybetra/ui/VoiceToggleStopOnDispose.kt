package app.cybetra.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stop this toggle's playback when it leaves composition and it's
 * currently the one playing. stopIfPlaying is keyed off the url, so a
 * different playback that took over is left alone.
 */
private class VoiceToggleStopOnDispose(
    private val device: DeviceKit,
    private val url: String,
) : DisposableEffectResult {
    override fun dispose() {
        // dispose is not suspending, so this stop runs synchronously while the effect is torn
        // down.
        VoicePlayback.stopIfPlaying(device, url)
    }
}
