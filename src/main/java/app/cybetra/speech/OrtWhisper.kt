package app.cybetra.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import app.cybetra.core.speech.EncodedAudio
import app.cybetra.core.speech.WhisperFeatures
import app.cybetra.core.speech.WhisperRuntime
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Whisper served by two ONNX Runtime sessions on one shared environment: an encoder that
 * turns log-mel features into hidden states, and a decoder with a cache branch that
 * streams logits token by token through [EncodedAudio.next] while the encoder output
 * stays resident.
 *
 * Calls may overlap one another but never ORT use-after-close: each call holds the read
 * lock and [close] takes the write lock, waiting out the calls in flight before closing.
 */
internal class OrtWhisper(
    encoder: File,
    decoder: File,
) : WhisperRuntime {
    /**
     * One process-wide ONNX Runtime environment, shared by both sessions.
     */
    private val env = OrtEnvironment.getEnvironment()
    private val options =
        OrtSession.SessionOptions().apply {
            // Between one and four intra-op threads, depending on the available cores.
            setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(1, 4))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
    private val encoderSession = env.createSession(encoder.absolutePath, options)
    private val decoderSession = env.createSession(decoder.absolutePath, options)
    /**
     * One decoder layer per past_key_values.N.decoder.key input, so the cache loop below follows
     * whatever depth the exported decoder has.
     */
    private val layers =
        decoderSession.inputNames.count { it.startsWith("past_key_values.") && it.endsWith(".decoder.key") }
    private val gate = ReentrantReadWriteLock()
    private var closed = false

    /**
     * The read lock is held for the whole block, so close cannot free the sessions while a call is
     * still using them.
     */
    private inline fun <T> running(block: () -> T): T {
        gate.read {
            check(!closed) { "The speech model was closed" }
            return block()
        }
    }

    /**
     * Encodes one 30-second window of 80-bin log-mel features.
     */
    override fun encode(features: FloatArray): EncodedAudio =
        running {
            val buffer = FloatBuffer.wrap(features)
            // Features must hold exactly 80 × 3000 = 240,000 floats, laid out bins-major.
            val shape = longArrayOf(1L, WhisperFeatures.BANDS.toLong(), WhisperFeatures.FRAMES.toLong())
            val result =
                OnnxTensor
                    .createTensor(env, buffer, shape)
                    .use { encoderSession.run(mapOf("input_features" to it)) }
            // The encoder result is not closed here; Encoded owns it and keeps the hidden states
            // alive for every decoder step.
            Encoded(result)
        }

    /**
     * Closes only after running calls — streams over the encoder output included — have
     * left every session, waiting them out if need be.
     */
    override fun close() =
        gate.write {
            // A second close does nothing.
            if (!closed) {
                closed = true
                decoderSession.close()
                encoderSession.close()
                options.close()
            }
        }

    private inner class Encoded(
        private val encoderResult: OrtSession.Result,
    ) : EncodedAudio {
        /**
         * Borrowed from encoderResult, so it is never added to the per-run owned list.
         */
        private val hidden = encoderResult[0] as OnnxTensor

        // The first decoder result holds the encoder cross-attention cache; the latest
        // one holds the decoder self-attention cache for the next step.
        private var first: OrtSession.Result? = null
        private var last: OrtSession.Result? = null

        override fun next(tokens: IntArray) =
            running {
                // The first call feeds the whole prompt at once; later calls feed one token per
                // step and return the logits after the last one. An empty token array on a later
                // call returns an empty array.
                if (first == null) {
                    run(tokens, cached = false)
                } else {
                    tokens.fold(FloatArray(0)) { _, token -> run(intArrayOf(token), cached = true) }
                }
            }

        private fun run(
            inputIds: IntArray,
            cached: Boolean,
        ): FloatArray {
            // Only tensors created for this run go here; cache tensors belong to earlier results
            // and must outlive it.
            val owned = mutableListOf<OnnxTensor>()
            fun ephemeral(t: OnnxTensor) = t.also(owned::add)
            val feeds = buildMap<String, OnnxTensor> {
                put("input_ids", ephemeral(OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(inputIds.size) { inputIds[it].toLong() }), longArrayOf(1, inputIds.size.toLong()))))
                put("encoder_hidden_states", hidden)
                put("use_cache_branch", ephemeral(OnnxTensor.createTensor(env, booleanArrayOf(cached))))
                // The prompt run's caches stay empty and its outputs seed the cache.
                val emptyCache = longArrayOf(1, 8, 0, 64)
                for (i in 0 until layers) {
                    for (kv in listOf("key", "value")) {
                        put(
                            "past_key_values.$i.decoder.$kv",
                            if (cached) {
                                last!!["present.$i.decoder.$kv"].get() as OnnxTensor
                            } else {
                                ephemeral(OnnxTensor.createTensor(env, FloatBuffer.allocate(0), emptyCache))
                            },
                        )
                        put(
                            "past_key_values.$i.encoder.$kv",
                            if (cached) {
                                first!!["present.$i.encoder.$kv"].get() as OnnxTensor
                            } else {
                                ephemeral(OnnxTensor.createTensor(env, FloatBuffer.allocate(0), emptyCache))
                            },
                        )
                    }
                }
            }
            val result =
                try {
                    decoderSession.run(feeds)
                } finally {
                    // Closed whether the run succeeds or throws.
                    owned.forEach(OnnxTensor::close)
                }
            val logits = result["logits"].get() as OnnxTensor
            val shape = logits.info.shape // step [1,1,V], prompt [1,P,V]
            val vocab = shape[2].toInt()
            val out = FloatArray(vocab)
            val buffer = logits.floatBuffer
            // Keeps only the last position's row; with P = 4 and vocab 100, reading starts at
            // float 300.
            buffer.position((shape[1].toInt() - 1) * vocab)
            buffer.get(out)
            // The first result is kept for the whole stream because its encoder cache is reused on
            // every step. The previous last is closed only after this run, since its present
            // tensors were just fed in. It is never closed when it is first.
            if (first == null) {
                first = result
            } else {
                if (last !== first) last?.close()
            }
            last = result
            return out
        }

        override fun close() {
            // When last is first, it is closed just once, by the next line.
            if (last !== first) last?.close()
            first?.close()
            encoderResult.close()
        }
    }
}
