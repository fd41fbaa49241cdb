/*
 * Wires the desktop app together and opens its window. One scope on the Swing dispatcher with a
 * supervisor job is shared by the pad, notes and ads, so their work runs on the UI thread unless
 * moved and one failing child doesn't cancel the others. Pad and Notes share the same key-value
 * store. pad.start is launched before application, which blocks for as long as the app runs.
 */
package app.cybetra.platform

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.cybetra.api.HttpPadApi
import app.cybetra.core.Ads
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.notes.Notes
import app.cybetra.speech.WhisperDownload
import app.cybetra.ui.AppLock
import app.cybetra.ui.CybetraApp
import app.cybetra.ui.PlainDevice
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/** The desktop start: the server from CYBETRA_ORIGIN, the pad and the notes under appDataDir(), one window. */
fun main() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    val api = HttpPadApi(System.getenv("CYBETRA_ORIGIN") ?: HttpPadApi.DEFAULT_ORIGIN, platformHttpClient())
    val store = FileKeyValueStore()
    val pad = Pad(api, store, SharedConfigSecretStore(), scope, "desktop", now = ::nowMillis, files = DesktopFiles())
    val notes = Notes(DesktopNotesDevice(), WhisperDownload(File(appDataDir(), "whisper")), store, scope, ::nowMillis)
    scope.launch { pad.start() }
    val signIn = SignIn(api, desktopDeviceLabel())
    val lock = AppLock()
    val ads = Ads(api, scope, "desktop")
    application {
        Window(onCloseRequest = ::exitApplication, title = "Cybetra") {
            // Leaving the window stamps the clock; coming back asks the lock policy.
            LaunchedEffect(window) {
                // Registered inside a LaunchedEffect keyed on window, so the listener is added
                // once per window, not on every recomposition.
                window.addWindowFocusListener(object : WindowAdapter() {
                    override fun windowLostFocus(e: WindowEvent) = lock.background()
                    // The appLock setting is read at each focus gain, so a changed setting applies
                    // the next time the window comes back.
                    override fun windowGainedFocus(e: WindowEvent) = lock.foreground(pad.state.value.device.appLock)
                })
            }
            CybetraApp(pad, signIn, device = PlainDevice, lock = lock, ads = ads, notes = notes)
        }
    }
}
