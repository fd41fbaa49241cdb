/*
 * Computes Whisper's log-mel input with a direct DFT rather than an FFT: each frame is windowed,
 * its power is taken at each of BINS frequencies from precomputed trig tables, the mel filters sum
 * that power into bands, and everything is rescaled against the loudest value in the window. The
 * window, tables and filters are built once and shared by all calls, while compute allocates its
 * own buffers.
 */
package app.cybetra.core.speech

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Whisper's encoder input: 16 kHz audio padded or cut to 30 s, a 400-point Hann STFT every
 * 160 samples, 80 Slaney mel bands, log10, floored 8 below the peak and scaled to (x + 4) / 4.
 * Laid out band by band, [BANDS] × [FRAMES].
 */
object WhisperFeatures {
    const val BANDS = 80
    const val FRAMES = 3000
    private const val N_FFT = 400
    private const val HOP = 160
    /**
     * 201 bins, 0 Hz to 8 kHz in 40 Hz steps.
     */
    private const val BINS = N_FFT / 2 + 1
    /**
     * 480,000 samples, 30 s at 16 kHz.
     */
    private const val SAMPLES = FRAMES * HOP

    private val window = DoubleArray(N_FFT) { 0.5 - 0.5 * cos(2 * PI * it / N_FFT) }
    /**
     * Indexed by (k * i) % N_FFT because cos(2πki/N) repeats every N.
     */
    private val cosTable = DoubleArray(N_FFT) { cos(2 * PI * it / N_FFT) }
    private val sinTable = DoubleArray(N_FFT) { sin(2 * PI * it / N_FFT) }

    /**
     * Linear at 15 mel per kHz below 1 kHz, logarithmic above.
     */
    private fun hzToMel(hz: Double) = if (hz < 1000.0) hz * 3 / 200 else 15 + ln(hz / 1000) * 27 / ln(6.4)
    private fun melToHz(mel: Double) = if (mel < 15.0) mel * 200 / 3 else 1000 * Math.exp((mel - 15) * ln(6.4) / 27)

    /** Slaney-normalised triangular filters, [BANDS] × [BINS]. */
    private val filters: Array<DoubleArray> = run {
        val top = hzToMel(8000.0)
        // 82 edges evenly spaced in mel up to 8 kHz; band m rises from edges[m], peaks at edges[m
        // + 1] and falls to edges[m + 2].
        val edges = DoubleArray(BANDS + 2) { melToHz(top * it / (BANDS + 1)) }
        Array(BANDS) { m ->
            DoubleArray(BINS) { k ->
                val f = k * 16000.0 / N_FFT
                val rise = (f - edges[m]) / (edges[m + 1] - edges[m])
                val fall = (edges[m + 2] - f) / (edges[m + 2] - edges[m + 1])
                // Scaling by 2 over the band's width in Hz gives every filter the same area.
                max(0.0, min(rise, fall)) * 2 / (edges[m + 2] - edges[m])
            }
        }
    }

    fun compute(audio: FloatArray): FloatArray {
        val n = min(audio.size, SAMPLES)
        // Centred frames over the zero-padded 30 s, reflected at both ends.
        fun sample(i: Int): Double {
            // Reflects about the first and last sample, so index -3 reads sample 3; indices at or
            // past n read zero.
            val j = if (i < 0) -i else if (i >= SAMPLES) 2 * (SAMPLES - 1) - i else i
            return if (j < n) audio[j].toDouble() else 0.0
        }
        val out = FloatArray(BANDS * FRAMES)
        val frame = DoubleArray(N_FFT)
        val power = DoubleArray(BINS)
        var peak = Double.NEGATIVE_INFINITY
        for (t in 0 until FRAMES) {
            // Frame t is centred on sample t × 160, so frame 0 starts 200 samples before the
            // audio.
            val start = t * HOP - N_FFT / 2
            // A frame wholly past the audio is silence.
            if (start < n) {
                for (i in 0 until N_FFT) frame[i] = sample(start + i) * window[i]
                for (k in 0 until BINS) {
                    var re = 0.0
                    var im = 0.0
                    for (i in 0 until N_FFT) {
                        val at = (k * i) % N_FFT
                        re += frame[i] * cosTable[at]
                        im -= frame[i] * sinTable[at]
                    }
                    power[k] = re * re + im * im
                }
            } else power.fill(0.0)
            for (m in 0 until BANDS) {
                var e = 0.0
                val f = filters[m]
                for (k in 0 until BINS) e += f[k] * power[k]
                // The 1e-10 floor puts silent bands at -10 before the peak floor applies.
                val v = log10(max(e, 1e-10))
                out[m * FRAMES + t] = v.toFloat()
                peak = max(peak, v)
            }
        }
        // A peak of 2 floors every value at -6, and the peak itself becomes (2 + 4) / 4 = 1.5.
        for (i in out.indices) out[i] = ((max(out[i].toDouble(), peak - 8.0) + 4.0) / 4.0).toFloat()
        return out
    }
}
