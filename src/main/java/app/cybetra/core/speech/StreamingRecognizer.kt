package app.cybetra.core.speech

/** A loaded streaming recognizer: a source of per-utterance [SpeechStream]s. */
interface StreamingRecognizer {
    /**
     * Returns a fresh stream; SpeechStream is AutoCloseable, so the caller closes it.
     */
    fun newStream(): SpeechStream

    /** Restore casing and punctuation on a finished hypothesis. */
    fun punctuate(text: String): String
}
