package app.cybetra.core.reaction

/**
 * The sizes the floating camera switches between.
 */
object FloatingCamera {

  /** The smaller size. */
  const val SMALL = 0.28

  /** The larger size. */
  const val LARGE = 0.42

  /**
   * Toggles between [SMALL] and [LARGE].
   */
  fun nextSize(size: Double): Double = if (size < 0.35) LARGE else SMALL
}
