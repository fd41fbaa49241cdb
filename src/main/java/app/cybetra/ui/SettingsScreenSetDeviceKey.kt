package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/**
 * Changes only keyAlias; every other device field is resent from state.
 */
suspend fun setDeviceKey(pad: Pad, state: PadState, key: String) =
    pad.setDeviceSettings(state.device.copy(keyAlias = key))
