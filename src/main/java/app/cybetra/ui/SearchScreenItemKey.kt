package app.cybetra.ui

/**
 * Maps an item index of the search list to the key of that item.
 */
internal class SearchScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. Keys must be unique across the list.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
