@file:JvmName("DeviceKitKt")

package app.cybetra.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalDevice = staticCompositionLocalOf<DeviceKit> { PlainDevice }

/** A path or file URI as images expect — Windows wants the drive letter left in view. */
fun mediaModel(url: String): String =
    when {
        // The prefix check also passes https URLs through unchanged.
        url.startsWith("http") || url.startsWith("file:") -> url
        url.length > 1 && url[1] == ':' -> "file:///" + url.replace('\\', '/')
        else -> "file://" + url
    }

/** Wraps the part of the UI the window can be dragged by. By default it just shows the content. */
val LocalWindowDragArea = staticCompositionLocalOf<@Composable (@Composable () -> Unit) -> Unit> { { it() } }
