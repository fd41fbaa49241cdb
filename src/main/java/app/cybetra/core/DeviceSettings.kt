package app.cybetra.core

import kotlinx.serialization.Serializable

/**
 * Device-scoped settings.
 */
@Serializable
data class DeviceSettings(
    /** Lock the app. */
    val appLock: Boolean = false,
    val privateScreens: Boolean = false,
    val pinned: List<String> = emptyList(),
    /** The key that stops a session. */
    val stopKey: String = StopKeys.DEFAULT,
    /** Pressing the power button also stops the session. */
    val stopWithPowerButton: Boolean = true,
    /** Opacity of the floating bubble. */
    val bubbleOpacity: Float = 1f,
    val ownSpeech: Boolean = false,
)
