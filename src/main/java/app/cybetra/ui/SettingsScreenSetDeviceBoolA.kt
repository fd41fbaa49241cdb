package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/**
 * Sends the whole device settings, with only soundA replaced by on.
 */
suspend fun setDeviceBoolA(pad: Pad, state: PadState, on: Boolean) =
    pad.setDeviceSettings(state.device.copy(soundA = on))
