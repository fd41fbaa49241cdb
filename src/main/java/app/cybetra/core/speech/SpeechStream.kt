package app.cybetra.core.speech

/** Per-utterance streaming decode state. */
interface SpeechStream : AutoCloseable {
    /** Feed one block of audio samples. */
    fun accept(samples: FloatArray)

    /** The hypothesis so far. */
    fun text(): String

    /** True once the current utterance has reached an endpoint. */
    fun atEndpoint(): Boolean

    /** Begin the next utterance on this stream. */
    fun reset()

    /** Flush buffered audio so the hypothesis includes everything fed so far. */
    fun finish()
}
