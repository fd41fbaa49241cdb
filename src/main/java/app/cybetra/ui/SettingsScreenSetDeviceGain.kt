package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/**
 * Gain is passed through unchanged; no range check happens here.
 */
suspend fun setDeviceGain(pad: Pad, state: PadState, o: Float) =
    pad.setDeviceSettings(state.device.copy(gain = o))
