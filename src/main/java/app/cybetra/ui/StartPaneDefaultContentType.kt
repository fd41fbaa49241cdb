package app.cybetra.ui

import app.cybetra.core.notes.NoteSource

/** Default content type for every item: none. */
object StartPaneDefaultContentType : (NoteSource) -> Any? {
    /**
     * Null is a valid type, so all items count as compatible for reuse.
     */
    override fun invoke(source: NoteSource): Any? = null
}
