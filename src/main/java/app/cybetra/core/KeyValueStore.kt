package app.cybetra.core

/**
 * A string key-value store.
 */
interface KeyValueStore {
    /**
     * Both reading and writing accept null, so callers must handle a missing value.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
