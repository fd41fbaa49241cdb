/*
 * Downloads a list of model files into one directory, resuming interrupted transfers and checking
 * each file's SHA-256 before it gets its final name. The public fetch runs on the IO dispatcher
 * and handles the parts in order, turning each part's byte count into a running total for
 * progress. Each part is written to a ".part" file, hashed, then renamed.
 */
package app.cybetra.speech

import app.cybetra.core.speech.StreamingFiles
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ModelFiles(
    private val dir: File,
    private val files: List<Part>
) {
    class Part(val name: String, val url: String, val bytes: Long, val sha256: String)

    val totalBytes = files.sumOf { it.bytes }

    fun file(name: String): File = File(dir, name)

    /**
     * Only lengths are compared, not hashes, so a complete-sized but corrupt file counts as
     * downloaded.
     */
    fun isDownloaded(): Boolean = files.all { file(it.name).length() == it.bytes }

    suspend fun fetch(progress: (downloaded: Long, total: Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            var done = 0L
            for (part in files) {
                // Skipped parts still add to done. With parts of 100 and 50 bytes, 30 bytes into
                // the second reports 130 of 150.
                fetch(part) { got -> progress(done + got, totalBytes) }
                done += part.bytes
            }
            // Completion is reported even when every part was already present.
            progress(totalBytes, totalBytes)
            dir
        }

    private fun fetch(part: Part, progress: (Long) -> Unit) {
        val finished = file(part.name)
        if (finished.length() == part.bytes) return

        val partial = File(dir, part.name + ".part")
        // Waits of 1.5 s, 3 s and 4.5 s follow the first three failures. The fourth failure's
        // IOException is rethrown.
        repeat(4) { attempt ->
            try {
                download(part, partial, progress)
                val got = sha256(partial)
                if (got != part.sha256) {
                    // Deleting the bad data makes the next attempt start from byte 0 instead of
                    // resuming it.
                    partial.delete()
                    throw IOException("${part.name} didn't match its checksum")
                }
                if (!partial.renameTo(finished)) throw IOException("Couldn't save ${part.name}")
                return
            } catch (e: IOException) {
                if (attempt == 3) throw e
                Thread.sleep(1500L * (attempt + 1))
            }
        }
    }

    private fun download(part: Part, partial: File, progress: (Long) -> Unit) {
        // Resume from an incomplete partial file, if there is one.
        val resumeFrom = partial.length().takeIf { it in 1..<part.bytes } ?: 0L

        val connection = (URL(part.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        try {
            // A server that ignores Range answers 200, so the download restarts from byte 0.
            val resuming = connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            if (!resuming && connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for ${part.name}")
            }

            var got = if (resuming) resumeFrom else 0L
            RandomAccessFile(partial, "rw").use { out ->
                out.setLength(got)
                out.seek(got)
                connection.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        got += read
                        // This count covers the whole part, including resumed bytes.
                        progress(got)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte. The result is compared exactly against part.sha256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        fun streaming(root: File) = ModelFiles(
            dir = File(root, "zipformer-en-2023-06-26"),
            files = StreamingFiles.all.map { Part(it.name, it.url, it.bytes, it.sha256) }
        )
    }
}
