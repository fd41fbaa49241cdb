package app.cybetra.core.reaction

/**
 * One section, [from, to), together with the [focus] used for it.
 */
data class Clip(
  val index: Int,
  val from: Long,
  val to: Long,
  val focus: Focus,
) {
  /**
   * The range is half-open: from 100 to 250 gives 150, and equal ends give zero.
   */
  val length: Long get() = to - from
}
