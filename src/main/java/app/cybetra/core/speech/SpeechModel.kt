package app.cybetra.core.speech

/** A lazily-downloaded recognition model. */
interface SpeechModel {
    val downloadBytes: Long
    /**
     * Lets callers check whether load will have to fetch anything first.
     */
    fun isDownloaded(): Boolean

    /** Loads the model, reporting download progress as it goes. */
    suspend fun load(progress: (done: Long, total: Long) -> Unit): Whisper

    /** Drop any cached recognizer. */
    fun release() {}
}
