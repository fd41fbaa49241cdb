package app.cybetra.ui

/** Default content type for community list items: always null. */
object CommunityItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
