package app.cybetra.ui

/**
 * Default content type for the search list's items: none.
 */
internal val searchListContentType: (Any?) -> Any? get() = { null }
