package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/**
 * Forces flagA off; the rest of state.device is written back unchanged.
 */
suspend fun applyFirstFlagOff(pad: Pad, state: PadState) =
    pad.setDeviceSettings(state.device.copy(flagA = false))
