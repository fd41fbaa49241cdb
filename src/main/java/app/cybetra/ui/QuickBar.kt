package app.cybetra.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.Activity
import app.cybetra.core.Ads
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.Recall
import app.cybetra.core.SyncState
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.joinWords
import app.cybetra.platform.nowMillis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Label of the notes button. */
const val NOTES_BUTTON = "Take notes"

/** Label of the dictation button. */
const val SPEAK_BUTTON = "Speak instead of typing"

const val PRIVATE_MODE_HINT = "Private mode is on. Your private ideas stay hidden until you search for one."

const val PRIVATE_MODE_PUBLIC_HINT = "Private mode: only public ideas show. Search to find a private one."

private const val RECENT_NOTES = 6
private const val SPEAKING_LINES = 5
private const val AD_AFTER = 3
private const val QUICK_CARDS = 20

@Composable
fun QuickBar(
    pad: Pad,
    state: PadState,
    mode: Mode,
    focusSignal: Int,
    onOpen: (Idea) -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onDone: () -> Unit,
    /** Hides every idea while the pad is locked; saving still works. */
    captureOnly: Boolean = false,
    /** Source of the sponsored card shown before a search is typed. */
    ads: Ads? = null,
    onPinAt: (Idea, Int, Int) -> Unit = { _, _, _ -> },
    onDeleted: (Idea) -> Unit = {},
    onMessage: (String) -> Unit = {},
    autoFocus: Boolean = true,
    notes: Notes? = null,
    /** Opens the notes surface: the banner's tap target and the toolbar's notes button. */
    onNotes: (() -> Unit)? = null,
    /** A snapshot shared from another app waiting to land in this box. */
    prefill: Prefill? = null,
    /** Turns speech into words; without it the speech button records a voice note instead. */
    dictator: Dictator? = notes
) {
    val colors = PadTheme.colors
    val device = LocalDevice.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // The saved draft is restored once, with the cursor placed after its last character.
    var field by remember { mutableStateOf(pad.loadDraft().let { TextFieldValue(it, TextRange(it.length)) }) }
    var attachments by remember { mutableStateOf(listOf<Attachment>()) }
    var recording by remember { mutableStateOf(false) }
    var transcribing by remember { mutableStateOf(false) }
    var dictation by remember { mutableStateOf<Dictation?>(null) }
    // What was already in the box when dictation started; spoken words are joined after it.
    var spokenAfter by remember { mutableStateOf("") }
    // This is null when no dictation session is running.
    val heard = dictation?.state?.collectAsState()?.value
    var justSaved by remember { mutableStateOf(false) }
    var remote by remember { mutableStateOf(listOf<Idea>()) }
    val query = field.text.trim()
    // When locked, the search is never run, so no idea text is matched or held.
    val local = remember(state.ideas, query, captureOnly) {
        // Nothing leaks into the dim backdrop while the pad is locked.
        if (captureOnly) emptyList() else Recall.search(state.ideas, query)
    }
    val shown = when {
        captureOnly -> emptyList()
        else -> {
            // The quick box shows a few lines only.
            val both = Recall.merge(local, remote)
            // In Quick mode the merged list is cut to SPEAKING_LINES (5). Open mode shows every
            // match.
            if (mode == Mode.Quick) both.take(SPEAKING_LINES) else both
        }
    }
    val listening = heard?.active == true
    // A box that is blank and has no attachments cannot be saved. Saving is also blocked while a
    // voice note or dictation is still running.
    val canSave = (field.text.isNotBlank() || attachments.isNotEmpty()) &&
        !recording && !listening
    val expanded = field.text.isNotEmpty() || attachments.isNotEmpty() ||
        recording || transcribing || listening
    var captured by remember { mutableIntStateOf(0) }
    val takeNotes = onNotes?.takeIf { !captureOnly }

    fun attachInBox(items: List<Attachment>) {
        if (items.isEmpty()) return
        attachments = attachments + items
    }

    // Text and files are copied before the box is cleared, so the capture saves what was typed
    // even though the field and draft are emptied at once. In Quick mode onDone runs without
    // waiting for the capture to finish.
    fun save() {
        if (!canSave) return
        val text = field.text.trim()
        val files = attachments
        field = TextFieldValue("")
        attachments = emptyList()
        pad.saveDraft("")
        scope.launch {
            pad.capture(text, files)
            captured += 1
            justSaved = true
        }
        if (mode == Mode.Quick) onDone()
    }

    fun dictate() {
        val assistant = dictator ?: return
        // This is a snapshot of the box at the start. Each update is joined after it, and
        // cancelling restores it.
        spokenAfter = field.text
        dictation = assistant.startDictation()
    }

    // Each new focusSignal asks for focus again. runCatching keeps a failed request, such as one
    // made before the field is attached, from crashing the effect.
    LaunchedEffect(focusSignal, autoFocus) {
        if (autoFocus) {
            delay(60)
            runCatching { focus.requestFocus() }
        }
    }
    // Each new query cancels the previous run of this effect, so the 300 ms delay works as a
    // debounce. Clearing remote first keeps results for an older query from showing beside the new
    // local matches. Queries under three characters never reach the server.
    LaunchedEffect(query) {
        remote = emptyList()
        if (query.length >= 3 && !captureOnly) {
            // A beat of quiet first: keystrokes should not each cost a round trip.
            delay(300)
            val found = pad.searchServer(query)
            // Fall back to matches by meaning when no words match.
            remote = found.words.ifEmpty { found.meaning }
        }
    }

    // Keep the unsaved draft.
    LaunchedEffect(field.text) {
        // Restarting on each keystroke cancels the pending save, so only text left unchanged for
        // 250 ms is written.
        delay(250)
        pad.saveDraft(field.text)
    }

    // An idea shared from another app lands here: its words and any file it brought.
    LaunchedEffect(prefill) {
        val p = prefill ?: return@LaunchedEffect
        if (p.used) return@LaunchedEffect
        // Marked used before the box changes, so the same snapshot is never inserted twice when
        // this effect runs again for that prefill.
        p.used = true
        val line = field.text.trimEnd()
        val text = p.text.trim()
        // Empty pieces are dropped, so no blank lines lead or trail. For example, "Hi  " and "
        // link " become "Hi\n\nlink", and an empty box with " link " becomes just "link".
        val joined = listOf(line, text).filter { it.isNotEmpty() }.joinToString("\n\n")
        field = TextFieldValue(joined, TextRange(joined.length))
        attachInBox(p.attachments)
    }

    // Fill the note as words arrive.
    LaunchedEffect(heard) {
        val session = dictation ?: return@LaunchedEffect
        val now = heard ?: return@LaunchedEffect
        val formed = joinWords(spokenAfter, now.words)
        // Until words arrive, the box holds exactly what was there when dictation started.
        val placed = if (now.words.isEmpty()) spokenAfter else formed
        // The value is only replaced when the text differs, so an unchanged update does not move
        // the cursor to the end.
        if (placed != field.text) {
            field = TextFieldValue(placed, TextRange(placed.length))
        }
        // End on what the session decided, not on absence.
        when (now.phase) {
            DictationPhase.Done -> {
                // A new recording replaces any earlier voice note.
                now.recording?.let { audio ->
                    attachments = attachments.filterNot { it.kind == MediaKind.Audio } + audio
                }
                // endDictation runs on both Done and Error, and dictation is cleared afterwards,
                // so a finished session is never ended twice from here.
                dictator?.endDictation(session)
                dictation = null
            }
            DictationPhase.Error -> {
                // A blank error message is not passed on to onMessage.
                now.error?.takeIf { it.isNotBlank() }?.let { message -> onMessage(message) }
                dictator?.endDictation(session)
                dictation = null
            }
            else -> {}
        }
    }

    Column(Modifier.fillMaxWidth()) {
        // The title bar is where the window is dragged from on the desktop.
        LocalWindowDragArea.current { BoxHandle(mode, state, onSearch, onSettings, captureOnly) }
        // The banner stays hidden while the pad is locked.
        if (notes != null && !captureOnly) NotesBanner(notes, onNotes ?: {})
        Column(
            Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(colors.surface)
                .animateContentSize(PadTheme.snappy())
        ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = if (expanded) 18.dp else 4.dp, end = if (expanded) 16.dp else 6.dp, bottom = if (expanded) 0.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f).padding(vertical = if (expanded) 0.dp else 10.dp), contentAlignment = Alignment.TopStart) {
                // The writing area is lined like a sheet once it is opened.
                if (expanded && field.text.isEmpty() && !recording && !listening) RuledLines(Modifier.matchParentSize())
                if (field.text.isEmpty()) {
                    Text(
                        when {
                            !recording && !listening -> if (transcribing) "Writing down what you said…" else "What's the idea?"
                            else -> "Listening…"
                        },
                        color = colors.muted,
                        fontSize = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                BasicTextField(
                    value = field,
                    onValueChange = { text -> field = text },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).semantics { contentDescription = "What's the idea?" }.onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown)
                            when {
                                // Enter saves; Shift+Enter still breaks the line.
                                (event.key == Key.Enter || event.key == Key.NumPadEnter) && !event.isShiftPressed -> {
                                    save(); true
                                }
                                event.key == Key.Escape && mode == Mode.Quick -> { onDone(); true }
                                event.key == Key.F && (event.isCtrlPressed || event.isMetaPressed) && !captureOnly -> { onSearch(); true }
                                // When the clipboard has no image, the result is false, so the key
                                // event passes on and the normal text paste happens.
                                event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed) ->
                                    // An image on the clipboard is attached; anything else pastes as text.
                                    device.pasteImage()?.let { image ->
                                        attachInBox(listOf(image)); true
                                    } ?: false
                                else -> false
                            }
                        else false
                    },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.ink, fontSize = 20.sp, lineHeight = 28.sp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { save() }),
                    maxLines = if (listening) 5 else 8,
                    minLines = if (listening) 5 else if (expanded) 2 else 1,
                    cursorBrush = SolidColor(colors.accent)
                )
            }
            // The collapsed box offers speech and notes beside the field.
            if (!expanded) {
                // A dictator takes the place of plain recording, so only one microphone button is
                // ever shown.
                if (dictator != null) {
                    ToolButton(MicIcon, SPEAK_BUTTON, ::dictate)
                } else if (device.canRecord) {
                    ToolButton(MicIcon, "Record a voice note") {
                        // Recording is marked as running only when permission is granted.
                        device.startRecording { granted -> recording = granted }
                    }
                }
                takeNotes?.let { enter -> ToolButton(NotesIcon, NOTES_BUTTON, enter) }
            }
        }

        if (attachments.isNotEmpty()) AttachmentStrip(attachments) { item -> attachments = attachments - item }

        // Everything extra hides until you start the idea, so the box stays a single quiet line.
        if (expanded) {
            Toolbar(
                recording = recording,
                listening = heard?.takeIf { it.active },
                onStartListening = if (dictator != null) ::dictate else null,
                onStopListening = { dictation?.stop() },
                onCancelListening = {
                    // Scratch that: drop the spoken words and keep what was there before.
                    dictation?.let { session ->
                        session.stop()
                        dictator?.endDictation(session)
                    }
                    dictation = null
                    field = TextFieldValue(spokenAfter, TextRange(spokenAfter.length))
                },
                canSend = canSave,
                saved = justSaved,
                hasVoice = attachments.any { item -> item.kind == MediaKind.Audio },
                onPhoto = { device.takePhoto { photo -> attachInBox(listOf(photo)) } },
                onPick = { device.pickImages(::attachInBox) },
                onStartVoice = { device.startRecording { granted -> recording = granted } },
                onStopVoice = {
                    device.stopRecording { voice ->
                        recording = false
                        // A cancelled or failed recording yields no voice, and nothing is
                        // attached.
                        voice ?: return@stopRecording
                        attachments = attachments + voice
                        // The voice note stays attached even when there is nothing to transcribe
                        // it. Transcribed words are appended only when they are not blank.
                        val listener = notes ?: return@stopRecording
                        scope.launch {
                            transcribing = true
                            val said = listener.dictate(voice)
                            if (!said.isNullOrBlank()) {
                                val text = joinWords(field.text, said)
                                field = TextFieldValue(text, TextRange(text.length))
                            }
                            transcribing = false
                        }
                    }
                },
                onCancelVoice = { device.cancelRecording(); recording = false },
                onSend = ::save,
                onNotes = takeNotes
            )
        }
        }

        StatusLine(state, justSaved)

        val pinnedIds = state.device.pinned
        // The sponsored card shows only before anything is typed, on a pad with a few ideas.
        val ad = ads?.current?.collectAsState()?.value?.takeIf { !captureOnly && query.isEmpty() && state.ideas.size >= AD_AFTER }
        val listState = rememberLazyListState()

        // Scroll back to the top after each save.
        LaunchedEffect(captured) { if (captured > 0) listState.animateScrollToItem(0) }

        val rows = IdeaActions(pad, pinnedIds, onOpen, onPinAt, onDeleted, onMessage)
        val inView = state.inView

        // The branches are checked in order. Locked comes first, then private mode, then loading,
        // empty, search results, and finally the normal views.
        if (captureOnly) {
            Hint("Cybetra is locked — you can still save. Open the app to see your ideas.")
        } else if (state.appearance.privateMode && query.isEmpty() && inView.isEmpty()) {
            Hint(PRIVATE_MODE_HINT)
        } else if (shown.isEmpty() && query.isEmpty() && !state.loaded) {
            LoadingPad(state.sync == SyncState.Offline)
        } else if (shown.isEmpty() && query.isEmpty()) {
            EmptyPad()
        } else if (query.isNotEmpty() && shown.isNotEmpty()) {
            LazyColumn(listHeight(mode), listState, PaddingValues(bottom = 24.dp)) {
                searchResults(shown, rows, query, state)
            }
        } else if (state.appearance.privateMode && inView.isEmpty()) {
            Hint("New idea. Press Enter to keep it.")
        } else if (mode == Mode.Quick) {
            // Pinned ideas lead the strip; the cards below skip them.
            val pinned = pinnedIds.mapNotNull { id -> inView.firstOrNull { it.id == id } }
            val current = inView.filterNot { it.id in pinnedIds }
            // The strip holds at most 12 chips, with pinned ideas first. The cards hold at most
            // QUICK_CARDS (20) unpinned ideas.
            val chips = (pinned + current).take(12)
            val cards = current.take(QUICK_CARDS)
            LazyColumn(listHeight(mode), listState, PaddingValues(bottom = 16.dp)) {
                quickClusters(query, state, cards, ad, ads, pinnedIds, rows, chips, inView)
            }
        } else {
            // Open stays the working view: the idea in progress, pinned, recent and earlier ideas.
            val pinned = pinnedIds.mapNotNull { id -> inView.firstOrNull { it.id == id } }
            // A pinned idea is never also shown as the one being worked on.
            val working = Activity.workingOn(inView, nowMillis())?.takeIf { it.id !in pinnedIds }
            val rest = inView.filterNot { it.id in pinnedIds || it.id == working?.id }
            // A short pad has no separate recent section.
            val recent = if (rest.size > RECENT_NOTES) rest.take(RECENT_NOTES) else emptyList()
            val earlier = rest.drop(recent.size)
            LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
                results(query, state, working, pinned, recent, earlier, ad, ads, rows, inView)
            }
        }
    }
}

@Composable
private fun NotesBanner(notes: Notes, onOpen: () -> Unit) {
    val colors = PadTheme.colors
    var granting by remember { mutableStateOf(false) }
    // A failed grant is shown under the label.
    var failure by remember { mutableStateOf<String?>(null) }
    // Missing model is checked before missing permission, so the download notice comes first.
    val label = when {
        !notes.available ->
            "Turning on dictation downloads about 200 MB, once. After that notes happen on this device and your words never leave it."
        !notes.hasPermissions ->
            "Dictation turns what you say into the words of your notes. The words return to this device; nothing is sent to anyone, ever."
        else -> "Writing with your voice turns words into the pad's words: a full note on this pad, checklists on any pad you link, reachable from the desktop and your paired devices. The model speaks sixteen languages, see the note."
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 20.dp, end = 14.dp, top = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("◫", color = colors.accent, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Dictation is opt-in",
                color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium
            )
            Text(
                label,
                color = colors.muted, fontSize = 12.sp, lineHeight = 16.sp
            )
            failure?.let { notice ->
                Text(notice, color = colors.accent, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
        // Once a failure is set, the button stays disabled for as long as this banner stays
        // composed.
        Pill(if (granting) "…" else "Enable", accent = true, large = true, enabled = !granting && failure == null) {
            granting = true
            CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                try {
                    when {
                        // Both the granting flag and any failure are settled in the permission
                        // callback, not when the request returns.
                        !notes.hasPermissions -> notes.requestPermissions { granted ->
                            granting = false
                            if (!granted) failure = "Dictation was not allowed. Without it every word has to be typed."
                        }
                        // When preparing fails, the error comes back through the callback and is
                        // shown under the label.
                        notes.available -> notes.prepare { failure = it }
                        else -> granting = false
                    }
                } catch (error: Throwable) {
                    // A thrown error without a message falls back to a generic notice.
                    granting = false
                    failure = error.message ?: "Dictation could not be turned on."
                }
            }
        }
    }
}

@Composable
private fun ToolButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = PadTheme.colors
    // The Box carries the label for accessibility, so the Icon itself has no content description.
    Box(
        Modifier.clickable { onClick() }
            .pointerHoverIcon(PointerIcon.Hand)
            .semantics { contentDescription = label }.size(36.dp),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, tint = colors.ink, modifier = Modifier.size(22.dp)) }
}
