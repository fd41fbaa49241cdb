package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.Idea
import app.cybetra.core.Markdown
import app.cybetra.core.Pad
import app.cybetra.core.relativeTime
import app.cybetra.platform.PlatformBackHandler
import app.cybetra.platform.ideaDragSource
import app.cybetra.platform.nowMillis

import coil3.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Shows one idea: a toolbar, its voice note, text and photos. Edits are saved after a short pause
 *  and when the screen goes away. */
@Composable
fun IdeaDetail(
    pad: Pad, id: String, onBack: () -> Unit, onDeleted: (Idea) -> Unit, onCopied: () -> Unit, onPinAt: (Idea, Int, Int) -> Unit = { _, _, _ -> },
    onOpen: ((Idea) -> Unit)? = null,
    editing: MutableState<Boolean> = remember(id) { mutableStateOf(false) },
    lineageRoot: String? = null,
) {
    val idea = pad.current(id) ?: return
    val device = LocalDevice.current
    val padState by pad.state.collectAsState()
    val pinned = padState.device.pinned
    val live = pad.current(idea.id)
    // Pin state is checked against the live record's id when there is one, otherwise against the
    // passed idea's id.
    val isPinned = (live?.id ?: idea.id) in pinned
    val colors = PadTheme.colors
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current

    // One local text: photo lines are split off here and put back by bodyToSave on save.
    val plainText = idea.body.lines().filterNot { it.trimStart().startsWith("![") }.joinToString("\n").trim()
    // Read mode to start; the pager shares one flag so it can stop paging while editing.
    var editing by editing
    var textVal by remember(idea.id) { mutableStateOf(plainText) }
    // Baseline for "changed", fixed per idea.id, so both saves skip an untouched idea.
    val firstText = remember(idea.id) { textVal }
    val curText = rememberUpdatedState(textVal)

    // Keyed on textVal, so each keystroke cancels the pending save. The body is written 700 ms
    // after the last change. Text equal to firstText is never saved, even after editing back to
    // it.
    LaunchedEffect(textVal) { if (textVal != firstText) { delay(700); pad.edit(idea.id, bodyToSave(idea, textVal)) } }
    // Reads the latest text through curText; a plain textVal here would be the value from when the
    // effect was set up. This saves when the idea changes or the screen leaves, covering edits
    // still inside the 700 ms wait.
    DisposableEffect(idea.id) { SaveEditOnDispose(firstText, scope, curText, pad, idea) }
    PlatformBackHandler(true, onBack)   // system back closes the idea

    // Preview handler, so Escape is seen before the text field. Only key-down closes, and
    // returning true consumes the event.
    Column(Modifier.fillMaxSize().onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onBack(); true } else false }) {
        LocalWindowDragArea.current {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.ink) }
                val dateHuman = relativeTime(idea.createdAt, nowMillis())
                Text(if (dateHuman == "now") "Just now" else "$dateHuman ago", color = colors.muted, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = {                                // toggle the pin
                    scope.launch {
                        // Looks the id up again at click time, because the live record may have
                        // changed since composition.
                        val publicId = pad.current(idea.id)?.id ?: idea.id
                        pad.setPinned(publicId, !isPinned)
                    }
                }) { Icon(pinIcon, if (isPinned) "Unpin" else "Pin", tint = if (isPinned) colors.accentText else colors.ink) }
                IconButton(onClick = { // share the whole idea, or copy it where sharing isn't possible
                    val md = shareText(idea.copy(body = bodyToSave(idea, textVal)))
                    if (!device.share(md)) { clipboard.setText(AnnotatedString(md)); onCopied() }   // not shared → copy
                }) { Icon(Icons.Filled.Share, if (device.canShare) "Share" else "Copy", tint = colors.ink) }
                IconButton(onClick = { editing = !editing }) { Icon(if (editing) Icons.Filled.Check else editIcon, if (editing) "Done editing" else "Edit", tint = if (editing) colors.accentText else colors.ink) }
                // Leaves the screen right away without waiting for the delete to finish.
                IconButton(onClick = { scope.launch { deleteIdea(pad, idea, onDeleted) }; onBack() }) { Icon(Icons.Filled.Delete, "Delete idea", tint = colors.ink) }
            }
        }

        val scroll = rememberScrollState()
        Column(Modifier.weight(1f).verticalScroll(scroll)) {
            idea.voice?.let { VoicePlayer(it.url) }
            if (editing) {
                // Edit mode: one text field; the voice note stays above, photos below.
                val fr = remember { FocusRequester() }
                // requestFocus can throw if the requester isn't attached yet. A failure just
                // leaves focus unchanged.
                LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
                val bodyStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.ink, fontSize = 19.sp, lineHeight = 28.sp)
                BasicTextField(
                    value = textVal, onValueChange = { textVal = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(horizontal = 22.dp, vertical = 10.dp).focusRequester(fr).semantics { contentDescription = "Idea text" },
                    textStyle = bodyStyle, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    cursorBrush = SolidColor(colors.accent),
                )
            } else {
                // Read mode: rendered markdown; checklist boxes toggle in place.
                if (textVal.isBlank()) {
                    Text("Add a note", color = colors.muted, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp).clickable { editing = true })
                } else {
                    // The rendered text can be dragged out; dropping it pins the idea at that point.
                    val dragText = shareText(idea.copy(body = bodyToSave(idea, textVal)))
                    val dragPaste = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp).ideaDragSource(dragText) { x, y -> onPinAt(idea, x, y) }
                    // Toggling a checklist box rewrites textVal, which triggers the same delayed
                    // save as typing.
                    MarkdownView(textVal, dragPaste, onToggleTask = { line -> textVal = Markdown.toggleTask(textVal, line) })
                }
            }
            // Only non-local photos open via the URI handler.
            idea.images.forEach { p ->   // photos render as images (not text)
                AsyncImage(model = mediaModel(p.url), contentDescription = "Photo", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.surface).clickable(enabled = !p.isLocal) { uriHandler.openUri(p.url) }, contentScale = ContentScale.FillWidth)
            }
            // In thread mode the starting page shows the idea's thread below it.
            if (lineageRoot == idea.id) IdeaThread(pad, idea, scroll)
        }

        val server = pad.current(idea.id)
        // Shown only for records that aren't local, since the link is built from the record's id.
        if (server != null && !server.isLocal) TextButton(onClick = { uriHandler.openUri(pad.origin + "/pad/" + server.id) }, modifier = Modifier.padding(start = 10.dp, bottom = 12.dp)) { Text("Open on the web", color = colors.accentText) }
    }
}

/** A voice-note player — tap to play/pause using the platform audio engine. */
@Composable
private fun VoicePlayer(url: String) {
    val colors = PadTheme.colors
    val device = LocalDevice.current
    val playing = VoicePlayback.playing.collectAsState().value == url
    // Stops playback when the URL changes or the player leaves composition.
    DisposableEffect(url) { VoicePlayerStopOnDispose(device, url) }

    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(18.dp)).background(colors.surface)
            .clickable { VoicePlayback.toggle(device, url) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(colors.accent), contentAlignment = Alignment.Center) {
            Icon(if (playing) pauseIcon else Icons.Filled.PlayArrow, if (playing) "Pause voice note" else "Play voice note", tint = colors.onAccent)
        }
        Column {
            Text("Voice note", color = colors.ink, fontWeight = FontWeight.Medium)
            Text(if (playing) "Playing…" else "Tap to listen", color = colors.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.width(4.dp))
    }
}

// Rebuilds the stored body: the edited text, then each photo line, in original order.
private fun bodyToSave(idea: Idea, t: String): String {
    // Photo lines always come from the idea as passed in, not from the live record.
    val images = idea.body.lines().filter { it.trimStart().startsWith("![") }
    // Text first, then photo lines, with blank parts dropped and parts separated by a blank
    // line. For example, "Hi " plus "![a](x)" gives "Hi\n\n![a](x)". Empty text leaves only
    // the photo lines.
    return (listOf(t.trim()) + images).filter { it.isNotBlank() }.joinToString("\n\n")
}

/**
 * Save any unsaved edit to this idea body when the editor leaves composition
 * with text that differs from the original.
 */
private class SaveEditOnDispose(
    private val original: String,
    private val scope: CoroutineScope,
    private val latest: State<String>,
    private val pad: Pad,
    private val idea: Idea,
) : DisposableEffectResult {
    override fun dispose() {
        // Unchanged text skips the save, so opening and closing the editor writes nothing.
        if (latest.value != original) {
            // dispose cannot suspend, so the save is launched; NonCancellable lets it finish
            // after the page's scope is cancelled as the page goes.
            scope.launch(NonCancellable) { pad.edit(idea.id, bodyToSave(idea, latest.value)) }
        }
    }
}


/**
 * One voice note plays at a time across every conversation; playback always
 * goes through [DeviceKit]. [playing] holds the url of the current note, or
 * null when nothing plays.
 */
object VoicePlayback {
    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing.asStateFlow()

    /**
     * A second tap on the playing url stops it, and any other url replaces the current note.
     */
    fun toggle(device: DeviceKit, url: String) {
        if (_playing.value == url) { stop(device); return }
        _playing.value = url
        // The end callback clears state only while this url is still current, so a finished older
        // note never clears a newer one.
        device.play(url) { if (_playing.value == url) _playing.value = null }
    }

    fun stop(device: DeviceKit) {
        _playing.value = null
        device.stopPlayback()
    }

    /** Stops playback only if [url] is the voice currently playing. */
    fun stopIfPlaying(device: DeviceKit, url: String) {
        if (_playing.value == url) stop(device)
    }
}

/**
 * Stop this voice message's playback, if it's the one playing, when its
 * composable leaves the tree.
 */
private class VoicePlayerStopOnDispose(
    private val device: DeviceKit,
    private val url: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Also runs when the effect's keys change, not only when leaving the tree.
        VoicePlayback.stopIfPlaying(device, url)
    }
}

private val editIcon: ImageVector get() = Icons.Filled.Edit
private val pauseIcon: ImageVector get() = Icons.Filled.Pause
