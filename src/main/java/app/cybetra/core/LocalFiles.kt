package app.cybetra.core

/** App-private file storage for received media. */
interface LocalFiles {
    /**
     * Null means missing, and exists() depends on that.
     */
    fun read(path: String): ByteArray?
    fun exists(path: String): Boolean = read(path) != null
    fun delete(path: String)
}
