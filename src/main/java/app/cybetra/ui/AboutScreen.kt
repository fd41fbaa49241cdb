/*
 * Renders the about page as one scrolling column: a version card whose status row, action button
 * and release notes all follow from one collected update status, an auto-update note, then a set
 * of link rows. The status comes from the device's update source when there is one. Otherwise a
 * remembered flow that stays at Idle is collected, and the row says updates come from the app
 * store. A 30-second ticker feeds the current time into the status line. AboutLink and
 * ScreenTopBar are the row and header pieces the page is built from.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Pad
import app.cybetra.core.UpdateStatus
import app.cybetra.core.UpdateText
import app.cybetra.platform.PlatformBackHandler
import app.cybetra.platform.nowMillis
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's about page: the installed version, the update status with its action where the
 *  client updates itself, and links to the site, help and the privacy policy. */
@Composable
fun AboutScreen(pad: Pad, onBack: () -> Unit) {
    val colors = PadTheme.colors
    val device = LocalDevice.current
    val uri = LocalUriHandler.current
    val updates = device.updates
    // The Idle flow is remembered so that each recomposition collects the same flow instance
    // rather than a new one.
    val status by
        (updates?.status ?: remember { MutableStateFlow(UpdateStatus.Idle) }).collectAsState()

    // Refresh the relative timestamp on screen rather than only on the next state change.
    var now by remember { mutableLongStateOf(nowMillis()) }
    // Keyed on Unit, the effect starts once when the screen enters composition and is cancelled
    // when it leaves, so the endless loop ends with the screen. Each write to now is read by
    // UpdateText.line below, which recomposes the status text.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = nowMillis()
        }
    }

    // Always enabled, so system Back takes the same path as the top bar's Back button.
    PlatformBackHandler(true, onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTopBar("About", onBack)
        // Caps the content at 560dp so lines stay readable on wide windows.
        Column(Modifier.widthIn(max = 560.dp).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(18.dp))
            Text("Cybetra", color = colors.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Write an idea down where you are; find it again anywhere.",
                color = colors.muted,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.height(22.dp))
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.surface)
                    .padding(18.dp)
            ) {
                Text("Version", color = colors.muted, fontSize = 13.sp)
                // An empty version string is shown as "dev".
                Text(
                    device.appVersion.ifEmpty { "dev" },
                    color = colors.ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(12.dp))
                // Announce status changes to screen readers.
                Row(
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner shows only for the three in-progress states. Downloading is
                    // matched by type, while Checking and Installing are matched by equality.
                    if (
                        status == UpdateStatus.Checking ||
                            status is UpdateStatus.Downloading ||
                            status == UpdateStatus.Installing
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = colors.accent,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    // With no update source the fixed store message is shown whatever the status.
                    // Otherwise the line depends on both status and now. A Failed status is drawn
                    // in the danger colour.
                    Text(
                        if (updates == null) "Updates come from the app store."
                        else UpdateText.line(status, now),
                        color =
                            if (status is UpdateStatus.Failed) colors.danger else colors.ink,
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    )
                }
                // The button exists only when there is an update source and UpdateText.action
                // returns a label for the current status. A null label means no button and no
                // spacer above it.
                val actionLabel = updates?.let { UpdateText.action(status) }
                if (actionLabel != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        actionLabel,
                        color = colors.onAccent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier =
                            Modifier.clip(RoundedCornerShape(50))
                                .background(colors.accent)
                                .clickable {
                                    // The status is read when the tap happens. Ready installs, and
                                    // any other status that has a label starts a check. The 44dp
                                    // minimum height keeps the button large enough to tap.
                                    if (status is UpdateStatus.Ready) updates?.install()
                                    else updates?.check()
                                }
                                .heightIn(min = 44.dp)
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                    )
                }
                (status as? UpdateStatus.Ready)?.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                    Spacer(Modifier.height(14.dp))
                    // This block shows only for a Ready status whose notes are not blank, so empty
                    // or whitespace notes add no heading.
                    Text("What's new", color = colors.muted, fontSize = 13.sp)
                    Text(
                        notes,
                        color = colors.ink,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // The note about automatic updates is hidden when there is no update source, and also
            // when the status is Managed.
            if (updates != null && status !is UpdateStatus.Managed) {
                Text(
                    "Cybetra checks for updates every few hours and installs them by itself " +
                        "while you're not using it.",
                    color = colors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 10.dp),
                )
            }
            Spacer(Modifier.height(20.dp))
            // Site links are built from the pad's origin, so they follow whichever origin the pad
            // uses.
            AboutLink("Cybetra on every device") { uri.openUri("${pad.origin}/everywhere") }
            AboutLink("Help and feedback") {
                // Spaces in the version become %20 so the subject stays part of one URI. For
                // example, "1.4 beta" gives "Cybetra%20app%201.4%20beta".
                uri.openUri(
                    "mailto:support@notes.example?subject=Cybetra%20app%20" +
                        device.appVersion.replace(" ", "%20")
                )
            }
            AboutLink("Privacy policy") { uri.openUri("${pad.origin}/privacy/apps") }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * A full-width text row that acts as a link. Clipping comes before clickable so the press ripple
 * has rounded corners. The vertical padding comes after clickable, so the padded area is part of
 * the touch target. The colour defaults to the theme's ink colour.
 */
@Composable
internal fun AboutLink(label: String, color: Color = PadTheme.colors.ink, onClick: () -> Unit) {
    Text(
        label,
        color = color,
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    )
}

/** A screen's top bar: Back and the title, in the area the window can be dragged by. */
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit) {
    val colors = PadTheme.colors
    // The composable provided through LocalWindowDragArea is called with the row as its content,
    // so the whole bar sits inside that area.
    LocalWindowDragArea.current {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips in right-to-left layouts. "Back" is the
                // description screen readers announce for the button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.ink)
            }
            Text(title, color = colors.ink, style = MaterialTheme.typography.titleLarge)
        }
    }
}
