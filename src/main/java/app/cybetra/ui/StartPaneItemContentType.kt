package app.cybetra.ui

import app.cybetra.core.notes.NoteSource

/** Maps an item index to the content type of the item at that index. */
class StartPaneItemContentType(
    private val contentType: (NoteSource) -> Any?,
    private val items: List<NoteSource>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
