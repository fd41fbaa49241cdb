package app.cybetra.core.speech

/** Encoded audio that yields output step by step for the tokens given so far. */
interface EncodedAudio : AutoCloseable {

    /** Returns the next output for the given [tokens]. */
    fun next(tokens: IntArray): FloatArray

}
