package app.cybetra.ui

import app.cybetra.core.notes.NoteSource

/** Maps an item index to the key of the item at that index. */
class StartPaneItemKey(
    private val key: (NoteSource) -> Any,
    private val items: List<NoteSource>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items, and keys must not repeat in lazy lists.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
