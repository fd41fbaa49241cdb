package app.cybetra.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import app.cybetra.core.AppUpdates
import app.cybetra.core.Attachment

/** Everything the app can ask of the platform it runs on. */
interface DeviceKit {
    val canTakePhoto: Boolean
    val canPickImages: Boolean
    val canRecord: Boolean
    val canUnlock: Boolean
    val hasDeviceColors: Boolean
    val unlockLabel: String

    val canHideScreen: Boolean
    val storageNote: String

    fun takePhoto(done: (Attachment?) -> Unit)
    fun pickImages(done: (List<Attachment>) -> Unit)

    /** An image currently on the clipboard, if any. */
    fun pasteImage(): Attachment? = null
    fun startRecording(done: (Boolean) -> Unit)
    fun stopRecording(done: (Attachment?) -> Unit)
    fun cancelRecording()

    /** Pass text to the OS share sheet. False where there isn't one to use. */
    fun share(text: String): Boolean = false
    /**
     * False by default, matching share, which returns false unless overridden.
     */
    val canShare: Boolean get() = false
    fun play(url: String, onEnd: () -> Unit)
    fun stopPlayback()
    fun unlock(reason: String, done: (Boolean) -> Unit)

    /** Keep this screen's contents off casual view. */
    fun setPrivateScreen(on: Boolean)

    fun tick()

    /** Called when the in-app theme switches between light and dark. */
    fun onTheme(dark: Boolean) {}

    /** Whether this platform offers a floating window. */
    val canFloat: Boolean get() = false

    /** Whether the phone offers its own speech recognition. */
    val offersPhoneSpeech: Boolean get() = false

    /** Whether the floating window is currently shown. */
    var isFloating: Boolean
        get() = false
        set(on) {}

    /** Whether this device can note the music that's playing. */
    val canNoteWhatsPlaying: Boolean get() = false

    /**
     * Does nothing by default, in line with canNoteWhatsPlaying being false.
     */
    fun noteWhatsPlaying() {}

    /**
     * False by default, and recordReaction then does nothing.
     */
    val canRecordReaction: Boolean get() = false
    fun recordReaction() {}

    /** A stop control to surface to the user; none by default. */
    val stopControl: StopControl get() = StopControl.None

    /** A hint on how to summon the app on this machine; empty by default. */
    val summonHint: String get() = ""

    /** The version this build carries. Empty where the platform doesn't say. */
    val appVersion: String get() = ""

    /** Updates for this build, where it can install them; null by default. */
    val updates: AppUpdates? get() = null
}

val LocalDevice = staticCompositionLocalOf<DeviceKit> { PlainDevice }

/** A path or file URI as images expect — Windows wants the drive letter left in view. */
fun mediaModel(url: String): String =
    when {
        // The prefix check also passes https URLs through unchanged.
        url.startsWith("http") || url.startsWith("file:") -> url
        url.length > 1 && url[1] == ':' -> "file:///" + url.replace('\\', '/')
        else -> "file://" + url
    }

/** Wraps the part of the UI the window can be dragged by. By default it just shows the content. */
val LocalWindowDragArea = staticCompositionLocalOf<@Composable (@Composable () -> Unit) -> Unit> { { it() } }
