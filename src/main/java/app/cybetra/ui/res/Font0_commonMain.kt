/*
 * Declares the two Caveat font resources, each a lazily created FontResource with one unqualified
 * item under the shared resource prefix and reachable through Res.font. It also registers both by
 * name into a map the caller supplies.
 */
@file:OptIn(InternalResourceApi::class)

package app.cybetra.ui.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Joined to each font path, so caveat_bold resolves to
 * composeResources/app.cybetra.ui.res/font/caveat_bold.ttf.
 */
private const val MD: String = "composeResources/app.cybetra.ui.res/"
private val caveat_bold: FontResource by lazy {
      FontResource(
  id = "font:caveat_bold", 
    items = setOf(
      ResourceItem(
      qualifiers = setOf(),
      path = "${MD}font/caveat_bold.ttf",
      offset = -1,
      size = -1,
      )
    )
  )
}
internal val Res.font.caveat_bold: FontResource
  get() = caveat_bold
private val caveat_regular: FontResource by lazy {
      FontResource(
  id = "font:caveat_regular", 
    items = setOf(
      ResourceItem(
      qualifiers = setOf(),
      path = "${MD}font/caveat_regular.ttf",
      offset = -1,
      size = -1,
      )
    )
  )
}
internal val Res.font.caveat_regular: FontResource
  get() = caveat_regular
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys drop the "font:" prefix used in the resource id; a second call overwrites the same two
  // entries.
  map.put("caveat_bold", Res.font.caveat_bold)
  map.put("caveat_regular", Res.font.caveat_regular)
}
