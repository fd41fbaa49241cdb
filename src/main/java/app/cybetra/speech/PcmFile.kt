package app.cybetra.speech

import app.cybetra.core.notes.PcmSource
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A recording spilled to disk — mono 16-bit little-endian PCM, raw and headerless. The
 * file is deleted when this source is closed.
 *
 * Reads seek and read under a lock on the file, so they may come from any thread.
 */
internal class PcmFile private constructor(
    private val file: File,
    override val size: Int,
) : PcmSource {
    private val raf = RandomAccessFile(file, "r")

    override fun read(
        from: Int,
        count: Int,
    ): FloatArray {
        // Out-of-range requests are clipped; with size 100, from 90 and count 20 give 10 samples.
        // A negative count gives none.
        val start = from.coerceIn(0, size)
        val n = minOf(count, size - start).coerceAtLeast(0)
        val bytes = ByteArray(n * 2)
        // Seek and read share one file pointer, so they must run as a unit.
        synchronized(raf) {
            raf.seek(start * 2L)
            raf.readFully(bytes)
        }
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Maps -32768..32767 into [-1, 1).
        return FloatArray(n) { shorts[it] / 32768f }
    }

    override fun close() {
        runCatching { raf.close() }
        // The file is deleted even if closing fails.
        file.delete()
    }

    /** Writes samples to the file; [finish] closes it and hands it over for reading. */
    internal class Writer(
        private val file: File,
    ) : AutoCloseable {
        private val out = file.outputStream().buffered(256 * 1024)
        private var count = 0

        fun write(samples: FloatArray) {
            val bytes = ByteArray(samples.size * 2)
            for (i in samples.indices) {
                // Out-of-range input is clipped first; toInt truncates, so 0.5 becomes 16383.
                val s = (samples[i].coerceIn(-1f, 1f) * 32767f).toInt()
                // Low byte first, matching the little-endian reader.
                bytes[2 * i] = s.toByte()
                bytes[2 * i + 1] = (s shr 8).toByte()
            }
            out.write(bytes)
            count += samples.size
        }

        fun finish(): PcmFile {
            // Flushes the buffer so the reader sees all 2 × count bytes.
            out.close()
            return PcmFile(file, count)
        }

        // Safe to call after [finish]; errors while closing are ignored.
        override fun close() {
            runCatching { out.close() }
        }
    }
}
