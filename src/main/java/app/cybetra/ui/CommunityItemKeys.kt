package app.cybetra.ui

/** Adapts a `(T) -> Any` key lambda to the `(Int) -> Any` shape a lazy list's key slot expects. */
class CommunityItemKeys<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Index must lie within items; lazy lists require unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
