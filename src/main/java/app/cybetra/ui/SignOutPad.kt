package app.cybetra.ui

import app.cybetra.core.Pad

/** Sign this pad out. */
suspend fun signOutPad(pad: Pad) {
    // Any failure thrown by signOut reaches the caller; nothing is caught here.
    pad.signOut()
}
