package app.cybetra.ui.reaction

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import kotlin.math.abs
import kotlin.math.max

/** One peak per 50 ms of audio. */
class Waveform(private val peaks: FloatArray) {
    fun at(ms: Long): Float {
        // Integer division picks the window: 120 ms is index 2. Outside the array, 0f.
        val index = (ms / STEP_MS).toInt()
        return if (index in peaks.indices) peaks[index] else 0f
    }

    companion object {
        const val STEP_MS = 50L
        val Empty = Waveform(FloatArray(0))

        /**
         * Reads a PCM WAV and folds it to one peak per 50 ms. Anything it
         * cannot read yields the empty envelope rather than a crash: this
         * is a reader, not a codec.
         */
        fun read(path: String): Waveform = runCatching {
            // Any throw, such as a missing file or bad chunk size, ends in Empty.
            BufferedInputStream(FileInputStream(File(path)), 64 * 1024)
                .use { parse(it) }
        }.getOrElse { Empty }

        private fun parse(input: InputStream): Waveform {
            val riff = ByteArray(12)
            if (input.read(riff) != 12 ||
                String(riff, 0, 4) != "RIFF" || String(riff, 8, 4) != "WAVE"
            ) return Empty
            // Defaults apply when data comes before any fmt chunk.
            var channels = 1
            var rate = 44100
            var bits = 16
            val chunk = ByteArray(8)
            while (input.read(chunk) == 8) {
                val id = String(chunk, 0, 4)
                val size = le32(chunk, 4)
                when (id) {
                    "fmt " -> {
                        val fmt = ByteArray(size)
                        input.read(fmt)
                        // fmt layout: channels at offset 2, rate at 4, bits at 14; clamping keeps
                        // the window nonzero.
                        channels = le16(fmt, 2).coerceAtLeast(1)
                        rate = le32(fmt, 4).coerceAtLeast(1)
                        bits = le16(fmt, 14)
                    }
                    "data" -> {
                        // Only 16-bit samples are decoded below.
                        if (bits != 16) return Empty
                        // The size is unsigned: 0xFFFFFFFF, as a stream writes it, reads to the end.
                        return Waveform(peaks(input, channels, rate, size.toLong() and 0xFFFFFFFFL))
                    }
                    else -> input.skipNBytes(size.toLong()) // other chunks are skipped; a short file throws
                }
            }
            return Empty
        }

        /** Max absolute amplitude per 50 ms window, folded from the [size] bytes of `data`. */
        private fun peaks(input: InputStream, channels: Int, rate: Int, size: Long): FloatArray {
            // 44100 Hz gives 2205 frames; stereo makes an 8820-byte buffer.
            val framesPerStep = (rate * STEP_MS / 1000L).toInt().coerceAtLeast(1)
            val out = ArrayList<Float>()
            val buf = ByteArray(framesPerStep * channels * 2)
            // Chunks after data, such as metadata, are not samples.
            var left = size
            while (true) {
                // A short read must not end the track: loop until the window
                // is full or the stream is dry.
                var got = 0
                val want = minOf(buf.size.toLong(), left).toInt()
                while (got < want) {
                    val n = input.read(buf, got, want - got)
                    if (n <= 0) break
                    got += n
                }
                left -= got
                // A tail under one frame adds no window; a partial window counts, then stops the
                // loop.
                if (got < 2 * channels) break
                var peak = 0
                var i = 0
                while (i + 1 < got) {
                    // Little-endian, sign-extended via toShort: bytes 0x00 0x80 give -32768, raw
                    // peak 1.0. Peaks span all interleaved channels.
                    val sample = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF))
                        .toShort().toInt()
                    peak = max(peak, abs(sample))
                    i += 2
                }
                out.add(peak / 32768f)
                if (got < buf.size) break
            }
            // Normalize against the loudest window: a recording that never
            // clips must still draw a full-height track. A track silent end
            // to end stays flat zero.
            val loudest = out.maxOrNull()?.takeIf { it > 0.01f } ?: 1f
            return FloatArray(out.size) { (out[it] / loudest).coerceIn(0f, 1f) }
        }

        private fun le16(b: ByteArray, at: Int) =
            (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

        private fun le32(b: ByteArray, at: Int) =
            le16(b, at) or (le16(b, at + 2) shl 16)
    }
}
