package app.cybetra.core.notes

import kotlin.math.round
import kotlin.math.sqrt

/**
 * Where speech next starts at or after [from] seconds, found as the first 0.1 s
 * frame whose RMS reaches [threshold], moved 0.3 s earlier (but not before
 * [from]) so the first word is not cut. Null if there is none.
 */
fun nextSpeech(source: PcmSource, from: Double, threshold: Double = 0.006): Double? {
  // Assumes 16 kHz: a frame is 1600 samples, and each read covers 300 frames (30 s).
  val win = round(SAMPLE_RATE * 0.1).toInt()
  val step = win * 300
  var at = maxOf(0, round(from * SAMPLE_RATE).toInt())
  while (at + win <= source.size) {
    val samples = source.read(at, step)
    var i = 0
    while (i + win <= samples.size) {
      var e = 0.0
      for (j in i until i + win) e += samples[j] * samples[j]
      if (sqrt(e / win) >= threshold) {
        // Speech found at 5.0 s with from at 4.9 gives 4.9, not 4.7.
        return maxOf(from, (at + i).toDouble() / SAMPLE_RATE - 0.3)
      }
      i += win
    }
    at += step
  }
  return null
}
