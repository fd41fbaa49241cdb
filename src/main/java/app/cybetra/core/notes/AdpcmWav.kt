package app.cybetra.core.notes

import kotlin.math.roundToInt

/**
 * Writes a mono WAV that records audio at roughly a quarter of the size of the
 * same recording as 16-bit PCM, by storing it as IMA ADPCM.
 *
 * Instead of storing every sample, ADPCM predicts each sample from the
 * previous ones and stores only the error, in four bits instead of sixteen.
 */
class AdpcmWav(private val rate: Int = SAMPLE_RATE) {

    /** The audio, one data block after another. Written when the file closes. */
    private val out = ByteSink()

    private val block = ShortArray(SAMPLES_PER_BLOCK)
    private var filled = 0
    private var predictor = 0
    private var index = 0
    private var blocks = 0

    var samples = 0L
        private set

    /** How long of the recording has been written. */
    val seconds: Double get() = samples.toDouble() / rate

    /** Add a span of audio captured at the recorder's rate. */
    fun write(audio: FloatArray) {
        for (v in audio) {
            // Clamped to [-1, 1] and scaled, so full scale becomes ±32767 and louder input cannot
            // wrap around.
            block[filled++] = (v.coerceIn(-1f, 1f) * 32767f).roundToInt().toShort()
            if (filled == SAMPLES_PER_BLOCK) flushBlock()
        }
        // Counts only real samples. The zero padding added to the last block is left out, so the
        // fact chunk lets a decoder trim it.
        samples += audio.size
    }

    /**
     * Encode one block.
     *
     * The first sample of each block is stored whole, just to seed the
     * decoder. Every later sample becomes four bits: the prediction had this
     * far to go, quantized to fit.
     */
    private fun flushBlock() {
        // With no pending samples, no block is written. A repeated writeTo therefore adds nothing.
        if (filled == 0) return
        // Pads a short last block with silence, because every block must be a full BLOCK_ALIGN
        // bytes.
        for (i in filled until SAMPLES_PER_BLOCK) block[i] = 0

        // The predictor restarts from the exact first sample, but the step index carries over from
        // the previous block.
        predictor = block[0].toInt()
        out.short(predictor)
        out.byte(index)
        out.byte(0)                              // reserved

        // Two samples share a byte, lower nibble first.
        var pending = -1
        // 504 codes at two per byte fill 252 bytes. With the 4-byte header that makes 256, exactly
        // BLOCK_ALIGN.
        for (i in 1 until SAMPLES_PER_BLOCK) {
            val nibble = encode(block[i].toInt())
            if (pending < 0) pending = nibble
            else {
                out.byte(pending or (nibble shl 4))
                pending = -1
            }
        }
        if (pending >= 0) out.byte(pending)

        filled = 0
        blocks++
    }

    /**
     * One sample, as a four-bit code.
     *
     * The predictor moves by `step` when a code is 4, by half of it when the
     * code is 2, and by a quarter when the code is 1, each of those added on
     * top. Choosing a code is choosing how much of the gap to close.
     */
    private fun encode(sample: Int): Int {
        val step = STEPS[index]
        var diff = sample - predictor
        var code = 0
        if (diff < 0) {
            code = 8
            diff = -diff
        }

        // Starting at step/8 rounds the reconstruction. With step 16 and code 7, delta is 2+16+8+4
        // = 30.
        var delta = step shr 3
        if (diff >= step) {
            code = code or 4
            diff -= step
            delta += step
        }
        if (diff >= step shr 1) {
            code = code or 2
            diff -= step shr 1
            delta += step shr 1
        }
        if (diff >= step shr 2) {
            code = code or 1
            delta += step shr 2
        }

        // The encoder updates its predictor exactly as a decoder would, so both stay in step.
        predictor = if (code and 8 != 0) predictor - delta else predictor + delta
        predictor = predictor.coerceIn(-32768, 32767)

        // Codes 0–3 shrink the step and 4–7 grow it. The clamp keeps the index within the 89 STEPS
        // entries.
        index = (index + INDEX_STEP[code and 7]).coerceIn(0, 88)
        return code and 15
    }

    /** Write the finished file through [write]. */
    fun writeTo(write: (ByteArray) -> Unit) {
        flushBlock()
        val data = out.size

        val head = ByteSink()
        // 52 covers "WAVE" (4), fmt (8+20), fact (8+4) and the data chunk header (8).
        head.ascii("RIFF"); head.int(52 + data); head.ascii("WAVE")

        head.ascii("fmt "); head.int(20)
        head.short(0x0011)                        // IMA ADPCM
        head.short(1)                             // mono
        head.int(rate)
        // Worked in Long to avoid overflow. At 16000 Hz this gives 16000*256/505 = 8110.
        head.int((rate.toLong() * BLOCK_ALIGN / SAMPLES_PER_BLOCK).toInt())
        head.short(BLOCK_ALIGN)
        head.short(4)                             // bits per sample
        head.short(2)                             // size of the extra format bytes
        head.short(SAMPLES_PER_BLOCK)

        // The chunk that says how many samples the file holds.
        head.ascii("fact"); head.int(4)
        head.int(samples.toInt())

        head.ascii("data"); head.int(data)

        // The header must come before the data, because its sizes are only known after flushing.
        for (p in head.pieces()) write(p)
        for (p in out.pieces()) write(p)
    }

    fun bytes(): ByteArray =
        ArrayList<ByteArray>().also { writeTo(it::add) }.let { pieces ->
            ByteArray(pieces.sumOf { it.size }).also { all ->
                var at = 0
                for (p in pieces) { p.copyInto(all, at); at += p.size }
            }
        }

    /**
     * The data, held in 64 KB pieces instead of one growing array.
     *
     * Collecting into a single array means copying every byte each time the
     * array grows.
     */
    private class ByteSink {
        private val full = ArrayList<ByteArray>()
        private var buf = ByteArray(PIECE)
        private var used = 0

        val size: Int get() = full.size * PIECE + used

        fun byte(v: Int) {
            if (used == PIECE) { full.add(buf); buf = ByteArray(PIECE); used = 0 }
            buf[used++] = v.toByte()
        }

        /**
         * Little-endian, as RIFF requires.
         */
        fun short(v: Int) { byte(v and 255); byte((v shr 8) and 255) }
        fun int(v: Int) { short(v and 0xFFFF); short((v ushr 16) and 0xFFFF) }
        fun ascii(s: String) { for (c in s) byte(c.code) }

        /**
         * Only the used part of the current piece is copied. Full pieces are passed through as
         * they are.
         */
        fun pieces(): List<ByteArray> = full + buf.copyOf(used)
    }

    companion object {
        private const val PIECE = 64 * 1024
        const val SAMPLES_PER_BLOCK = 505
        /** The size `avgBytesPerSec` in the format header is worked out from. */
        const val BLOCK_ALIGN = 256

        private val INDEX_STEP = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

        /** The fixed step sizes ADPCM moves the predictor by. */
        private val STEPS = intArrayOf(
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
            41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173,
            190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
            724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
            6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
            16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
        )
    }
}
