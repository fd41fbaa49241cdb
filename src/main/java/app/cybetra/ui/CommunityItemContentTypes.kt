package app.cybetra.ui

/** Adapts a `(T) -> Any?` content-type lambda to the `(Int) -> Any?` shape a lazy list's content-type slot expects. */
class CommunityItemContentTypes<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Items sharing a content type may reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
