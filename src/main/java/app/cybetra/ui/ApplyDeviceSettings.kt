package app.cybetra.ui

import app.cybetra.core.Pad
import app.cybetra.core.PadState

/** Save the device settings with the enabled flag set to `on`; all other
 *  settings keep their current values. */
suspend fun applyDeviceSettings(pad: Pad, state: PadState, on: Boolean) {
    // The whole settings object is sent, so every field other than enabled is taken from this
    // state snapshot.
    pad.setDeviceSettings(
        state.device.copy(enabled = on)
    )
}
