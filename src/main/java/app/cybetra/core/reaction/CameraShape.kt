package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

@Serializable
enum class CameraShape {
  Circle,
  Square,
  ;

  /**
   * Flips between the only two shapes, so applying it twice returns the original.
   */
  val other: CameraShape get() = if (this == Circle) Square else Circle

  /** Corner radius as a fraction of the edge; 0.5 gives a full circle. */
  val cornerShare: Float get() = if (this == Circle) 0.5f else 0.12f
}
