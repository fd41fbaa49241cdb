package app.cybetra.ui

import app.cybetra.core.AppUpdates
import app.cybetra.core.Attachment

/**
 * A device that can do none of the variable things: no camera, no microphone, no private
 * screen, no per-device theme. Every request finishes at once with an empty result.
 */
object PlainDevice : DeviceKit {
    override val canTakePhoto = false
    override val canPickImages = false
    override val canRecord = false

    /**
     * Each callback runs synchronously, before the request returns, so callers get their empty
     * result at once.
     */
    override fun takePhoto(done: (Attachment?) -> Unit) = done(null)
    override fun pickImages(done: (List<Attachment>) -> Unit) = done(emptyList())
    override fun startRecording(done: (Boolean) -> Unit) = done(false)
    override fun stopRecording(done: (Attachment?) -> Unit) = done(null)
    override fun cancelRecording() {}
    /**
     * Playback ends immediately: onEnd runs before play returns.
     */
    override fun play(url: String, onEnd: () -> Unit) = onEnd()
    override fun stopPlayback() {}

    override val canUnlock = false
    /**
     * With no lock to check, unlocking always succeeds at once.
     */
    override fun unlock(reason: String, done: (Boolean) -> Unit) = done(true)
    override val unlockLabel = ""
    override val canHideScreen = false
    override fun setPrivateScreen(on: Boolean) {}

    override val hasDeviceColors = false
    override val storageNote = ""

    override fun tick() {}
}
