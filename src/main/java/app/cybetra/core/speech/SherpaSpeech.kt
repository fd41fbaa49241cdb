package app.cybetra.core.speech

import app.cybetra.core.notes.Capture
import app.cybetra.core.notes.rms
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * On-device speech: microphone blocks are fed to a streaming model and the
 * recognized words are reported live as they are said.
 */
class SherpaSpeech(
    private val model: StreamingModel,
    private val microphone: suspend (
        heard: (FloatArray) -> Unit,
        stop: () -> Unit,
    ) -> Capture,
    private val scope: CoroutineScope,
) : SystemSpeech {

    override val available get() = true

    override suspend fun listen(listener: SystemSpeech.Listener): SystemSpeech.Session? {
        // The model loads while the microphone already buffers into the channel.
        val heard = Channel<FloatArray>(Channel.UNLIMITED)
        // Loads alongside capture; progress goes out only while done < total, so completion itself
        // is never reported.
        val loading = scope.async(Dispatchers.Default) {
            model.load { done, total -> if (done < total) listener.preparing(done, total) }
        }

        val running = Running(heard)

        val capture = try {
            microphone(
                { block -> running.hear(block, listener) },
                { running.stop() },
            )
        } catch (e: Throwable) {
            // A failed microphone start also abandons the model load.
            loading.cancel()
            throw e
        }
        running.capture = capture

        // Recognition runs on the single-threaded worker.
        scope.launch(worker) {
            try {
                val recognizer = loading.await()
                read(recognizer, heard, listener)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                capture.stop()
                model.release()
                // A completed, uncancelled load means the model was fine and recognition itself
                // failed.
                listener.failed(
                    if (loading.isCompleted && !loading.isCancelled)
                        "Speech stopped. Try again."
                    else "Couldn't get the speech model. Check your connection and try again."
                )
                return@launch
            }
            // Reached only when the channel closed and the stream was flushed without error.
            listener.finished()
            model.release()
        }
        return running
    }

    private suspend fun read(
        recognizer: StreamingRecognizer,
        heard: Channel<FloatArray>,
        listener: SystemSpeech.Listener,
    ) {
        val stream = recognizer.newStream()
        try {
            var shown = ""
            for (block in heard) {
                stream.accept(block)
                val text = stream.text()
                // At an endpoint the phrase is kept and the stream reset, so the next phrase
                // starts empty.
                if (stream.atEndpoint()) {
                    shown = readKeep(listener, recognizer, shown, text)
                    stream.reset()
                } else if (text.isNotBlank() && text != shown) {
                    shown = text
                    listener.saying(livePhrase(text))
                }
            }
            // Channel closed: flush the stream and keep what is left.
            stream.finish()
            shown = readKeep(listener, recognizer, shown, stream.text())
        } finally {
            stream.close()
        }
    }

    /**
     * Always returns an empty string as the new shown text, clearing the live line only if one was
     * shown.
     */
    private fun readKeep(
        listener: SystemSpeech.Listener,
        recognizer: StreamingRecognizer,
        shown: String,
        text: String,
    ): String {
        if (text.isNotBlank()) listener.said(recognizer.punctuate(text))
        if (shown.isNotEmpty()) listener.saying("")
        return ""
    }

    private inner class Running(private val heard: Channel<FloatArray>) : SystemSpeech.Session {
        /** Samples heard since the last level report. */
        private var samplesSinceLevel = 0L

        var capture: Capture? = null

        /** Set once stop or cancel has begun. */
        private var stopping = false

        fun hear(block: FloatArray, listener: SystemSpeech.Listener) {
            // The channel is unbounded, so this fails only after close, and those blocks are
            // dropped.
            heard.trySend(block)
            samplesSinceLevel += block.size
            if (samplesSinceLevel >= LEVEL_EVERY) {
                samplesSinceLevel = 0
                // An rms of 0.05 reports 0.6; an rms of 1/12 or more reports 1.
                listener.level((rms(block) * 12).coerceAtMost(1f))
            }
        }

        // Stops the microphone and closes the channel at once.
        override fun cancel() { stopping = true; capture?.stop(); heard.close() }

        // Waits a moment so the last word reaches the model, then stops the microphone.
        override fun stop() {
            if (stopping) return
            stopping = true
            scope.launch {
                delay(LAST_WORD_MS)
                capture?.stop()
                heard.close()
            }
        }
    }

    private companion object {
        const val LEVEL_EVERY = 1_600
        const val LAST_WORD_MS = 600L

        /** Single-threaded dispatcher for all recognizer work. */
        val worker = Dispatchers.Default.limitedParallelism(1)

    }
}
