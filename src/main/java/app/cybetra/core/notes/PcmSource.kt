package app.cybetra.core.notes

/** Decoded audio that can be read by sample range. */
interface PcmSource : AutoCloseable {
  val size: Int
  fun read(from: Int, count: Int): FloatArray
  /**
   * Does nothing by default, since in-memory sources hold nothing to release.
   */
  override fun close() {}
}
