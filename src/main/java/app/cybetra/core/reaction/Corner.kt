/*
 * Lists four corners, each with a display label, and derives whether each lies on the top or start
 * side.
 */
package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

@Serializable
enum class Corner(val label: String) {
  TopStart("Top left"),
  TopEnd("Top right"),
  BottomStart("Bottom left"),
  BottomEnd("Bottom right"),
  ;

  val top: Boolean get() = this == TopStart || this == TopEnd
  val start: Boolean get() = this == TopStart || this == BottomStart
}
