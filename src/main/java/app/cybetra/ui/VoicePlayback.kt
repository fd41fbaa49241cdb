package app.cybetra.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One voice note plays at a time across every conversation; playback always
 * goes through [DeviceKit]. [playing] holds the url of the current note, or
 * null when nothing plays.
 */
object VoicePlayback {
    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing.asStateFlow()

    /**
     * A second tap on the playing url stops it, and any other url replaces the current note.
     */
    fun toggle(device: DeviceKit, url: String) {
        if (_playing.value == url) { stop(device); return }
        _playing.value = url
        // The end callback clears state only while this url is still current, so a finished older
        // note never clears a newer one.
        device.play(url) { if (_playing.value == url) _playing.value = null }
    }

    fun stop(device: DeviceKit) {
        _playing.value = null
        device.stopPlayback()
    }

    /** Stops playback only if [url] is the voice currently playing. */
    fun stopIfPlaying(device: DeviceKit, url: String) {
        if (_playing.value == url) stop(device)
    }
}
