package app.cybetra.ui

/** Default content type for lazy list items: none. */
object NullItemKey : (Any) -> Any? {
    /**
     * Null for every item puts all items under one content type, as the lazy list default does.
     */
    override fun invoke(item: Any) = null
}
