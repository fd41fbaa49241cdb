package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

internal suspend fun setFlagAOn(pad: Pad, state: PadState) {
    // Only flagA changes; every other setting is resent as held in state.device.
    val s = state.device.copy(flagA = true)
    pad.setDeviceSettings(s)
}
