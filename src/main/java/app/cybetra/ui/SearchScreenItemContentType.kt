package app.cybetra.ui

/** Maps an item index of the search list to the content type of that item. */
internal class SearchScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. Rows sharing a type can reuse compositions.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
