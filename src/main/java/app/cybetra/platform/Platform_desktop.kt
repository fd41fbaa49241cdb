/*
 * Supplies desktop JVM versions of the platform hooks: a shared JSON configuration, an
 * OkHttp-backed HTTP client, the clock, a no-op back handler, the per-OS data directory, private
 * file writes, a device label and a text drag source. writePrivate writes through a hidden temp
 * file beside the target and then moves it into place. ideaDragSource reports, in screen
 * coordinates, drops that land outside every showing window of the app.
 */
package app.cybetra.platform

import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.awt.MouseInfo
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.json.Json

/**
 * Pretty-printed output keeps config files readable by hand, and ignoreUnknownKeys lets decoding
 * tolerate fields that have no matching property.
 */
internal val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

fun platformHttpClient(): HttpClient = HttpClient(OkHttp)

fun nowMillis(): Long = System.currentTimeMillis()

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // No system back gesture on desktop.
}

/**
 * On Linux with XDG_DATA_HOME unset and home /home/u, this gives /home/u/.local/share/cybetra, and
 * the directory is created if it is absent.
 */
fun appDataDir(): File {
    val os = System.getProperty("os.name").lowercase()
    val home = System.getProperty("user.home")
    val dir =
        when {
            os.contains("win") ->
                File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "Cybetra")

            os.contains("mac") ->
                File(home, "Library/Application Support/Cybetra")

            else ->
                File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "cybetra")
        }
    dir.mkdirs()
    return dir
}

fun writePrivate(file: File, text: String) {
    file.parentFile?.mkdirs()
    // The temp file sits in the target's own directory, so the move stays on one file system and
    // ATOMIC_MOVE can apply. Readers then see either the old content or the new, never a partial
    // write.
    val tmp = File(file.parentFile, ".${file.name}.tmp")
    tmp.writeText(text)
    // Permissions are narrowed before the move, so the target never appears with wider ones. On
    // file systems without POSIX attributes, the failure is ignored.
    runCatching {
        Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"))
    }
    Files.move(
        tmp.toPath(),
        file.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE,
    )
}

fun desktopDeviceLabel(): String {
    val osName = System.getProperty("os.name")
    val os =
        when {
            osName.lowercase().contains("mac") -> "Mac"
            osName.lowercase().contains("win") -> "Windows"
            else -> "Linux"
        }
    val hostname =
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?: System.getenv("HOSTNAME")
            ?: System.getenv("COMPUTERNAME")
    // For example, host "box.local" on macOS gives "Cybetra for Mac · box". With no hostname it
    // gives just "Cybetra for Mac".
    return listOfNotNull("Cybetra for $os", hostname?.substringBefore('.')).joinToString(" · ")
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Modifier.ideaDragSource(
    text: String,
    onDropOutside: (x: Int, y: Int) -> Unit,
): Modifier {
    // The drag callback reads these holders, so a drag started after a recomposition uses the
    // newest text and callback.
    val latestText = rememberUpdatedState(text)
    val latestDrop = rememberUpdatedState(onDropOutside)
    // The content is drawn through a layer that also makes the drag image. The default drag
    // shadow records a picture instead, which keeps showing the first drawn text (a stale highlight).
    val look = rememberGraphicsLayer()
    return this.drawWithContent { look.record { this@drawWithContent.drawContent() }; drawLayer(look) }
        .dragAndDropSource(drawDragDecoration = { drawLayer(look) }) { _ ->
        DragAndDropTransferData(
            transferable = DragAndDropTransferable(java.awt.datatransfer.StringSelection(latestText.value)),
            supportedActions = listOf(DragAndDropTransferAction.Copy),
            onTransferCompleted = {
                // action == null ⇒ dropped outside this window.
                if (it == null) {
                    // This is the pointer position in screen coordinates when the transfer
                    // completes. It may be null when no pointer is available.
                    val at = MouseInfo.getPointerInfo()?.location
                    // A pointer still over one of our own windows does not count as outside.
                    val overCybetra =
                        at != null && java.awt.Window.getWindows().any { w -> w.isShowing && w.bounds.contains(at) }
                    if (at != null && !overCybetra) latestDrop.value(at.x, at.y)
                }
            },
        )
    }
}
