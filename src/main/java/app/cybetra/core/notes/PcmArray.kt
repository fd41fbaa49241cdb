/*
 * Serves in-memory samples by range, clamped to the array's end.
 */
package app.cybetra.core.notes

import kotlin.math.min

/** Decoded audio held in memory. */
class PcmArray(private val samples: FloatArray) : PcmSource {
  override val size get() = samples.size
  /**
   * With size 10, read(8, 5) gives 2 samples.
   */
  override fun read(from: Int, count: Int): FloatArray =
    samples.copyOfRange(from.coerceIn(0, size), min(size, from + count))
}
