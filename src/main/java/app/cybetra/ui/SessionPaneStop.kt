package app.cybetra.ui

import app.cybetra.core.notes.NoteSession

/** Stops the running session. */
internal class SessionPaneStop(
    private val session: NoteSession,
) : () -> Unit {
    /**
     * Delegates to NoteSession.stop, so this object can serve as a plain callback.
     */
    override fun invoke() = session.stop()
}
