/*
 * Supplies a Whisper speech model built from four files listed below, with ModelFiles fetching
 * them into the directory. load fetches the files, parses the config and tokenizer, and builds the
 * ONNX runtime. It caches the result under a mutex, so concurrent callers wait and then share one
 * instance. release closes and clears that instance.
 */
package app.cybetra.speech

import app.cybetra.core.speech.SpeechModel
import app.cybetra.core.speech.Whisper
import app.cybetra.core.speech.WhisperConfig
import app.cybetra.core.speech.WhisperTokenizer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Whisper model files downloaded from the model host, each checked against its
 * size and sha256, then loaded once and kept until released.
 */
class WhisperDownload(dir: File) : SpeechModel {
    private val files = ModelFiles(dir, listOf(
        part("generation_config.json", 3_832L, "61070cf8de25b1e9256e8e102ded49d8d24a8369ed36ef84fdf21549e68125a0"),
        part("tokenizer.json", 2_480_466L, "27fc476bfe7f17299480be2273fc0608e4d5a99aba2ab5dec5374b4482d1a566"),
        part("onnx/encoder_model_quantized.onnx", 23_201_314L, "5862993336bf33acd23736071aae2b32261d3b1b2f37780194460d4ef974dd46"),
        part("onnx/decoder_model_merged_quantized.onnx", 53_693_315L, "fa3ef9902734ce5ae6f9ef2bdb2ba9a6c4b5785b09f4f420ce036573dc9d090b"),
    ))

    private val lock = Mutex()
    private var loaded: Whisper? = null

    /**
     * Only the last path segment is kept as the name, so "onnx/encoder_model_quantized.onnx" is
     * looked up later as "encoder_model_quantized.onnx".
     */
    private fun part(path: String, bytes: Long, sha256: String) = ModelFiles.Part(
        name = path.substringAfterLast('/'),
        url = "$BASE/$path",
        bytes = bytes,
        sha256 = sha256,
    )

    override fun isDownloaded(): Boolean = files.isDownloaded()
    override val downloadBytes: Long get() = files.totalBytes

    override suspend fun load(progress: (Long, Long) -> Unit): Whisper = lock.withLock {
        // A cached model returns at once, without fetching or parsing again.
        loaded ?: run {
            files.fetch(progress)
            withContext(Dispatchers.IO) {
                val config = WhisperConfig.parse(files.file("generation_config.json").readText())
                // The tokenizer takes config.eot, so the config must be parsed first.
                val tokenizer = WhisperTokenizer.parse(files.file("tokenizer.json").readText(), config.eot)
                val model = Whisper(
                    runtime = OrtWhisper(
                        files.file("encoder_model_quantized.onnx"),
                        files.file("decoder_model_merged_quantized.onnx"),
                    ),
                    config = config,
                    tokenizer = tokenizer,
                )
                // Storing the model while still holding the lock lets later callers reuse it.
                loaded = model
                model
            }
        }
    }

    override fun release() {
        // release is not a suspend function, so it cannot wait for the mutex; a release during a
        // load does nothing.
        if (lock.tryLock()) { // skip while a load holds the lock
            try {
                loaded?.close()
                // Clearing the reference makes the next load rebuild the model.
                loaded = null
            } finally {
                lock.unlock()
            }
        }
    }

    companion object {
        const val BASE = "https://models.example/tools/ai/models/speech/whisper-base-v1"
    }
}
