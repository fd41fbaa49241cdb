package app.cybetra.core.speech

/** The network Whisper runs on: an encoder that turns log-mel features into [EncodedAudio], which steps the decoder. */
interface WhisperRuntime : AutoCloseable {
    /** Encodes one 30-second window of [WhisperFeatures]. */
    fun encode(features: FloatArray): EncodedAudio
}
