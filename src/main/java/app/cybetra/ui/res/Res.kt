/*
 * Res is the entry point for resources: its empty nested objects are receivers for per-kind
 * extension properties. readBytes and getUri prepend this module's resource directory to a
 * relative path before calling the Compose resources library.
 */
package app.cybetra.ui.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/app.cybetra.ui.res/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/app.cybetra.ui.res/$path")
}
