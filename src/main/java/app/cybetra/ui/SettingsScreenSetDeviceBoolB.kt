package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/**
 * Sends the whole device settings, with only soundB replaced by on.
 */
suspend fun setDeviceBoolB(pad: Pad, state: PadState, on: Boolean) =
    pad.setDeviceSettings(state.device.copy(soundB = on))
