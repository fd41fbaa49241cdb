package app.cybetra.core.speech

/** A lazily-downloaded incremental speech model, shaped around streaming
 *  decode rather than one-shot transcription. */
interface StreamingModel {
    /**
     * Same shape as SpeechModel, except that load yields a StreamingRecognizer instead of a
     * Whisper.
     */
    val downloadBytes: Long
    fun isDownloaded(): Boolean

    /** Loads the model, reporting download progress as it goes. */
    suspend fun load(progress: (done: Long, total: Long) -> Unit): StreamingRecognizer

    fun release() {}
}
