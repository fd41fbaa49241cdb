package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

internal suspend fun setFlagB(pad: Pad, state: PadState, value: Boolean) {
    // Only flagB is replaced; all other settings come from state.device.
    val s = state.device.copy(flagB = value)
    pad.setDeviceSettings(s)
}
