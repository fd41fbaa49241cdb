package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/**
 * Forces flagA on, keeping every other field from state.device.
 */
suspend fun applyFirstFlagOn(pad: Pad, state: PadState) =
    pad.setDeviceSettings(state.device.copy(flagA = true))
