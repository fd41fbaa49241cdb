package app.cybetra.core.notes

import kotlin.math.floor
import kotlin.math.max

/**
 * Streaming resampler to 16 kHz. Carries leftover input across [push] calls so a real-time
 * stream never drifts or drops samples at block boundaries. Identity at 16 kHz.
 *
 * Tracks absolute input/output counters and only ever emits an output sample once a full input
 * window for it has arrived, averaging the window so the decimation low-pass filters before
 * discarding.
 */
class Resampler(private val rate: Int) {
    private val ratio = rate.toDouble() / SAMPLE_RATE
    private var pending = FloatArray(0)
    // base = absolute input index of pending[0]; produced = output samples emitted so far.
    private var base = 0L
    private var produced = 0L

    fun push(input: FloatArray): FloatArray {
        // Returns the caller's own array rather than a copy.
        if (rate == SAMPLE_RATE) return input
        val buf = if (pending.isEmpty()) input else pending + input
        val avail = base + buf.size
        val out = ArrayList<Float>((input.size / ratio).toInt() + 2)
        // At 48 kHz the ratio is 3, so output n averages inputs 3n to 3n+2 and waits for 3n+2.
        while ((produced + 1) * ratio <= avail) {
            val from = floor(produced * ratio).toLong()
            // When upsampling, a window can be empty; forcing one sample avoids dividing by zero.
            val to = max(from + 1, floor((produced + 1) * ratio).toLong())
            var sum = 0f
            for (j in from until to) sum += buf[(j - base).toInt()]
            out.add(sum / (to - from))
            produced++
        }
        // Keeps input from the next window's start, so pending[0] stays at base.
        val keepFrom = (floor(produced * ratio).toLong() - base).toInt().coerceIn(0, buf.size)
        pending = buf.copyOfRange(keepFrom, buf.size)
        base += keepFrom
        return out.toFloatArray()
    }
}
