/*
 * Draws the capture box for new ideas and, beneath it, the list of ideas already in the pad.
 * QuickBar keeps the draft text, pending attachments, recording, dictation and save flags in
 * remembered state. Keys, tool buttons, shared snapshots and dictation all write into that state,
 * and save() empties the box and hands the snapshot to the pad in a coroutine. Effects keep the
 * draft stored, ask the server after a pause in typing, and stream spoken words into the field.
 * The list below comes from one of several branches, and its lazy items are built by LazyListScope
 * builders that wrap each idea with a menu, drag, share and delete through WithActions. A second
 * set of top-level helpers repeats the save, attach, dictation and recording steps on MutableState
 * holders instead of local variables.
 */
package app.cybetra.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.Activity
import app.cybetra.core.Ads
import app.cybetra.core.AppAd
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.Pictures
import app.cybetra.core.Recall
import app.cybetra.core.SyncState
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.DictationState
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.NotesState
import app.cybetra.core.notes.formatClock
import app.cybetra.core.notes.joinWords
import app.cybetra.core.relativeTime
import app.cybetra.platform.ideaDragSource
import app.cybetra.platform.nowMillis

import coil3.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Label of the notes button. */
const val NOTES_BUTTON = "Take notes"

/** Label of the dictation button. */
const val SPEAK_BUTTON = "Speak instead of typing"

/**
 * Shown under the box when private mode is on, nothing is typed and no idea is in view.
 */
const val PRIVATE_MODE_HINT = "Private mode is on. Your private ideas stay hidden until you search for one."

const val PRIVATE_MODE_PUBLIC_HINT = "Private mode: only public ideas show. Search to find a private one."

/**
 * In Open mode a separate recent strip appears only when more than this many ideas remain after
 * the pinned and working ones are taken out. For example, 10 remaining gives a strip of 6 and 4
 * earlier cards, while 5 remaining gives no strip and 5 earlier cards.
 */
private const val RECENT_NOTES = 6
private const val QUICK_MATCHES = 5
/**
 * Minimum number of ideas in the pad before the sponsored card may show. With 2 ideas no ad is
 * built; with 3 it can be. It sets no position: the card's slot comes from the hard-coded index 3
 * in the list builders.
 */
private const val AD_AFTER = 3
/**
 * Upper bound on the cards below the strip in Quick mode. They are taken only from the unpinned
 * ideas in view.
 */
private const val QUICK_CARDS = 20

/**
 * The capture box plus the idea list. Text, attachments and capture flags live in remembered state
 * inside this composable, so they survive recomposition but reset when it leaves composition.
 * captureOnly empties every list and hides search, notes and the sponsored card, while saving
 * keeps working. dictator defaults to notes, so a Notes instance also serves as the dictation
 * engine unless the caller passes something else.
 */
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
    // Theme colours and the device capabilities (camera, picker, recorder, share, clipboard image)
    // come from composition locals.
    val colors = PadTheme.colors
    val device = LocalDevice.current
    // Scope for save and transcription coroutines; it is tied to this composable's place in
    // composition.
    val scope = rememberCoroutineScope()
    // Shared by the auto-focus effect and the text field so focus can be requested from outside
    // the field.
    val focus = remember { FocusRequester() }
    // The stored draft is read once, when this state is first remembered, and the cursor is set to
    // its end. A draft "buy milk" starts with the selection at 8. Later recompositions do not read
    // the draft again.
    var field by remember { mutableStateOf(pad.loadDraft().let { TextFieldValue(it, TextRange(it.length)) }) }
    // Replaced as a whole list on every change, so Compose notices the new value.
    var attachments by remember { mutableStateOf(listOf<Attachment>()) }
    // Becomes true only when the device reports the recorder started with permission granted. A
    // denial leaves it false.
    var recording by remember { mutableStateOf(false) }
    // True while a finished recording is being turned into text; the placeholder then reads
    // "Writing down what you said…".
    var transcribing by remember { mutableStateOf(false) }
    // The live speech session, or null. dictate() sets it, and it is cleared on Done, on Error or
    // when cancelled.
    var dictation by remember { mutableStateOf<Dictation?>(null) }
    // What was already in the box when dictation started; spoken words are joined after it.
    var spokenAfter by remember { mutableStateOf("") }
    // The session's latest state, collected as Compose state. It is null when no session exists,
    // and it follows a new session whenever dictation is replaced.
    val heard = dictation?.state?.collectAsState()?.value
    // Flips true after a capture finishes and back to false 1400 ms later. It drives the check on
    // the save button and the "Saved" status line.
    var justSaved by remember { mutableStateOf(false) }
    // Server matches for the current query, emptied each time the query changes.
    var remote by remember { mutableStateOf(listOf<Idea>()) }
    // Trimmed, so "  cat " searches "cat" and a field of spaces counts as no query. That matters
    // for the hints, the ad and which list branch is chosen.
    val query = field.text.trim()
    // Recomputed only when the ideas, the query or the lock flag change, not on every keystroke
    // that leaves the trimmed query the same.
    val local = remember(state.ideas, query, captureOnly) {
        // Nothing leaks into the dim backdrop while the pad is locked.
        if (captureOnly) emptyList() else Recall.search(state.ideas, query)
    }
    // The merged local and server matches that the search list shows. It stays empty while locked.
    val shown = when {
        captureOnly -> emptyList()
        else -> {
            // The quick box shows a few lines only.
            val both = Recall.merge(local, remote)
            // In Quick mode the merged list is cut to QUICK_MATCHES (5). Open mode shows every
            // match.
            if (mode == Mode.Quick) both.take(QUICK_MATCHES) else both
        }
    }
    // True only while the session reports itself active. A session that has reached Done or Error
    // but is not yet cleared does not count.
    val listening = heard?.active == true
    // Needs some text or an attachment, and no capture in progress. A lone photo can be saved;
    // typed text cannot be saved while the recorder or dictation runs.
    val canSave = (field.text.isNotBlank() || attachments.isNotEmpty()) &&
        !recording && !listening
    // Uses isNotEmpty rather than isNotBlank, so a single space opens the toolbar while canSave
    // stays false.
    val expanded = field.text.isNotEmpty() || attachments.isNotEmpty() ||
        recording || transcribing || listening
    // Counts finished saves. It starts at 0, so the scroll-to-top effect keyed on it does nothing
    // on first composition.
    var captured by remember { mutableIntStateOf(0) }
    // The notes entry point, withheld while the pad is locked.
    val takeNotes = onNotes?.takeIf { !captureOnly }

    // Adds pictures to the box through Pictures.add. An empty list returns at once, with no
    // message and no state write.
    fun attachInBox(items: List<Attachment>) {
        if (items.isEmpty()) return
        val merged = Pictures.add(attachments, items)
        // Some added picture did not make it into the merged list: the limit was hit.
        if (items.any { new -> merged.none { it.path == new.path } }) onMessage(Pictures.FULL)
        // The merged list is stored even when some items were dropped, so the ones that fit are
        // kept.
        attachments = merged
    }

    // Saves the box as a new idea. It clears the box first and captures in the background, so the
    // field is free at once.
    fun save() {
        // A no-op when nothing can be saved. Enter is still consumed by the key handler, so no
        // newline appears.
        if (!canSave) return
        val text = field.text.trim()
        // The text and attachment list are copied before the box is cleared; the coroutine works
        // on these copies.
        val files = attachments
        field = TextFieldValue("")
        attachments = emptyList()
        // Clears the stored draft at once instead of waiting for the 250 ms draft effect.
        pad.saveDraft("")
        scope.launch {
            pad.capture(text, files)
            // Bumped only after capture returns, which triggers the scroll back to the first item.
            captured += 1
            justSaved = true
            delay(1400); justSaved = false
        }
        // In Quick mode the bar is dismissed at once, before the capture coroutine finishes.
        if (mode == Mode.Quick) onDone()
    }

    // Starts speech-to-text. Without a dictator it does nothing.
    fun dictate() {
        val assistant = dictator ?: return
        // The current text is kept so spoken words are appended after it and a cancel can put it
        // back.
        spokenAfter = field.text
        dictation = assistant.dictate()
    }

    // Runs again each time focusSignal changes, so a caller refocuses the box by bumping that
    // number. requestFocus can throw when the requester is not yet attached; runCatching absorbs
    // that after the short wait.
    LaunchedEffect(focusSignal, autoFocus) {
        if (autoFocus) {
            delay(60)
            runCatching { focus.requestFocus() }
        }
    }
    // Keyed on the trimmed query, so a new query cancels the previous run, including its pending
    // delay and request. Typing "cats" quickly starts a run for "cat" that is cancelled before it
    // reaches the server.
    LaunchedEffect(query) {
        // Old server results are dropped first so they never mix with a new query. Queries under 3
        // characters, such as "ab", and every query while locked show local matches only.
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
        // Debounces draft saving: each change of text cancels the previous wait, so only text that
        // rests 250 ms is stored.
        delay(250)
        pad.saveDraft(field.text)
    }

    // An idea shared from another app lands here: its words and any file it brought.
    LaunchedEffect(prefill) {
        // The Prefill object carries its own used flag, so the same snapshot is merged only once
        // even if the effect runs again.
        val p = prefill ?: return@LaunchedEffect
        if (p.used) return@LaunchedEffect
        p.used = true
        // The existing text loses trailing space, the shared text is trimmed, and the empty ones
        // are dropped before joining with a blank line. For example, "note " and " link " become
        // "note\n\nlink"; an empty box gets just "link". The cursor goes to the end.
        val line = field.text.trimEnd()
        val text = p.text.trim()
        val joined = listOf(line, text).filter { it.isNotEmpty() }.joinToString("\n\n")
        field = TextFieldValue(joined, TextRange(joined.length))
        // Shared files go through the same limit check as picked photos, so an overflow shows the
        // full message.
        attachInBox(p.attachments)
    }

    // Fill the note as words arrive.
    LaunchedEffect(heard) {
        // Returns when there is no session or no state yet; both are null between sessions.
        val session = dictation ?: return@LaunchedEffect
        val now = heard ?: return@LaunchedEffect
        // The words heard so far are joined after the text from before dictation. With no words
        // yet, the box shows exactly that earlier text.
        val formed = joinWords(spokenAfter, now.words)
        val placed = if (now.words.isEmpty()) spokenAfter else formed
        // Writing only on a real change keeps a repeated state from moving the cursor back to the
        // end.
        if (placed != field.text) {
            field = TextFieldValue(placed, TextRange(placed.length))
        }
        // End on what the session decided, not on absence.
        when (now.phase) {
            // A finished session may bring its audio. It replaces any voice note already attached,
            // the session is ended on the dictator, and clearing dictation makes heard null and
            // listening false.
            DictationPhase.Done -> {
                // A new recording replaces any earlier voice note.
                now.recording?.let { audio ->
                    attachments = attachments.filterNot { it.kind == MediaKind.Audio } + audio
                }
                dictator?.endDictation(session)
                dictation = null
            }
            // Errors with a blank or missing message end the session silently; others are reported
            // through onMessage.
            DictationPhase.Error -> {
                now.error?.takeIf { it.isNotBlank() }?.let { message -> onMessage(message) }
                dictator?.endDictation(session)
                dictation = null
            }
            else -> {}
        }
    }

    // From top to bottom: the draggable header, the notes banner, the rounded capture card, the
    // status line, then the idea list.
    Column(Modifier.fillMaxWidth()) {
        // The title bar is where the window is dragged from on the desktop.
        LocalWindowDragArea.current { QuickBarHeaderContent(mode, state, onSearch, onSettings, captureOnly) }
        // Appears only with a Notes instance and an unlocked pad. Without onNotes the banner's tap
        // does nothing.
        if (notes != null && !captureOnly) NotesBanner(notes, onNotes ?: {})
        // animateContentSize animates the card growing and shrinking as the toolbar and
        // attachments come and go.
        Column(
            Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(colors.surface)
                .animateContentSize(PadTheme.snappy())
        ) {
        // Padding depends on expanded, so the collapsed box is a short single line and the open
        // box has room for its lines and toolbar.
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = if (expanded) 18.dp else 4.dp, end = if (expanded) 16.dp else 6.dp, bottom = if (expanded) 0.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the field all the row's width left beside the collapsed tool buttons.
            Box(Modifier.weight(1f).padding(vertical = if (expanded) 0.dp else 10.dp), contentAlignment = Alignment.TopStart) {
                // The writing area is lined like a sheet once it is opened.
                if (expanded && field.text.isEmpty() && !recording && !listening) RuledLines(Modifier.matchParentSize())
                // BasicTextField has no placeholder of its own, so the hint is a Text drawn under
                // it in the same Box while the field is empty.
                if (field.text.isEmpty()) {
                    Text(
                        when {
                            // The recorder or dictation running shows "Listening…". Otherwise a
                            // running transcription shows its progress line, and an idle box shows
                            // the prompt.
                            !recording && !listening -> if (transcribing) "Writing down what you said…" else "What's the idea?"
                            else -> "Listening…"
                        },
                        color = colors.muted,
                        fontSize = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The draft field. Its keyboard send action and the Enter key both go through
                // save().
                BasicTextField(
                    value = field,
                    onValueChange = { text -> field = text },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).semantics { contentDescription = "What's the idea?" }.onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown)
                            // Only key-down events are handled; key-up and other events fall
                            // through. Returning true consumes the key, which is what keeps Enter
                            // from inserting a newline.
                            when {
                                // Enter saves; Shift+Enter still breaks the line.
                                (event.key == Key.Enter || event.key == Key.NumPadEnter) && !event.isShiftPressed -> {
                                    save(); true
                                }
                                // Escape closes the bar only in Quick mode; in Open mode it falls
                                // through to the field.
                                event.key == Key.Escape && mode == Mode.Quick -> { onDone(); true }
                                // Ctrl or Cmd+F opens search unless the pad is locked.
                                event.key == Key.F && (event.isCtrlPressed || event.isMetaPressed) && !captureOnly -> { onSearch(); true }
                                // The paste key is consumed only when an image came off the
                                // clipboard. A null result returns false and lets the field paste
                                // text as usual.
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
                // A dictator takes the mic button. Without one, a device that can record offers a
                // voice note, and a device that cannot shows no mic at all.
                if (dictator != null) {
                    ToolButton(micIcon, SPEAK_BUTTON, ::dictate)
                } else if (device.canRecord) {
                    ToolButton(micIcon, "Record a voice note") {
                        // The flag follows the grant reported back by the recorder.
                        device.startRecording { granted -> recording = granted }
                    }
                }
                // Shown only when takeNotes exists, that is, with a notes callback on an unlocked
                // pad.
                takeNotes?.let { enter -> ToolButton(notesIcon, NOTES_BUTTON, enter) }
            }
        }

        // Removing a thumbnail drops the first attachment equal to it from the list.
        if (attachments.isNotEmpty()) AttachmentStrip(attachments) { item -> attachments = attachments - item }

        // Everything extra hides until you start the idea, so the box stays a single quiet line.
        if (expanded) {
            // The expanded row of tools. It turns into a pill while dictating or recording and
            // ends with the save button.
            Toolbar(
                recording = recording,
                listening = heard?.takeIf { it.active },
                onDictate = if (dictator != null) ::dictate else null,
                onStopDictation = { dictation?.stop() },
                onCancelDictation = {
                    // Scratch that: drop the spoken words and keep what was there before.
                    dictation?.let { session ->
                        session.cancel()
                        // Cancel stops the session first and then releases it on the dictator; the
                        // field is then restored to the text from before dictation.
                        dictator?.endDictation(session)
                    }
                    dictation = null
                    field = TextFieldValue(spokenAfter, TextRange(spokenAfter.length))
                },
                canSave = canSave,
                saved = justSaved,
                hasVoice = attachments.any { item -> item.kind == MediaKind.Audio },
                onCamera = { device.takePhoto { photo -> attachInBox(listOfNotNull(photo)) } },
                onPhotos = { device.pickImages(::attachInBox) },
                onRecord = { device.startRecording { granted -> recording = granted } },
                onStopRecording = {
                    device.stopRecording { voice ->
                        recording = false
                        // A null recording only stops the recording state; nothing is attached.
                        voice ?: return@stopRecording
                        // A new recording replaces any earlier voice note.
                        attachments = attachments.filterNot { it.kind == MediaKind.Audio } + voice
                        // Without a Notes instance the voice note stays attached and no words are
                        // written.
                        val listener = notes ?: return@stopRecording
                        // The transcribing flag lights the placeholder while the audio is read. A
                        // blank or null result leaves the field alone. The words are joined onto
                        // the field text as it stands when transcription returns, so typing done
                        // in the meantime is kept.
                        scope.launch {
                            transcribing = true
                            val said = listener.transcribe(voice.path)
                            if (!said.isNullOrBlank()) {
                                val text = joinWords(field.text, said)
                                field = TextFieldValue(text, TextRange(text.length))
                            }
                            transcribing = false
                        }
                    }
                },
                onCancelRecording = { device.cancelRecording(); recording = false },
                onSave = ::save,
                onNotes = takeNotes
            )
        }
        }

        // Sits outside the card, so it shows whether the box is expanded or not.
        StatusLine(state, justSaved)

        // Ordered pinned ids from the device state. They drive the pinned grid and strip, the
        // section title and a scroll to the top.
        val pinnedIds = state.device.pinned
        // The sponsored card shows only before anything is typed, on a pad with a few ideas.
        val ad = ads?.current?.collectAsState()?.value?.takeIf { !captureOnly && query.isEmpty() && state.ideas.size >= AD_AFTER }
        // One list state serves every list branch, so the scroll effects below act on whichever
        // list is showing.
        val listState = rememberLazyListState()

        // Scroll back to the top after each save.
        LaunchedEffect(captured) { if (captured > 0) listState.animateScrollToItem(0) }
        // A pin lands in the grid at the top: show it there (the list would otherwise hold its first row in place).
        LaunchedEffect(pinnedIds) { listState.requestScrollToItem(0) }

        // Gathers the pad, pinned ids and callbacks that every card, strip and menu below
        // receives.
        val rows = IdeaActions(pad, pinnedIds, onOpen, onPinAt, onDeleted, onMessage)
        val inView = state.inView

        // The first matching branch wins. With a query that has no matches, the empty-query
        // branches are skipped: private mode with nothing in view shows the "New idea" hint, and
        // otherwise the full Quick or Open list shows.
        if (captureOnly) {
            Hint("Cybetra is locked — you can still save. Open the app to see your ideas.")
        } else if (state.appearance.privateMode && query.isEmpty() && inView.isEmpty()) {
            Hint(PRIVATE_MODE_HINT)
        } else if (shown.isEmpty() && query.isEmpty() && !state.loaded) {
            // Only while the pad has not loaded and nothing is typed; the offline flag swaps the
            // spinner for a message.
            LoadingPad(state.sync == SyncState.Offline)
        } else if (shown.isEmpty() && query.isEmpty()) {
            EmptyPad()
        } else if (query.isNotEmpty() && shown.isNotEmpty()) {
            // Matches show only for a non-empty query; in Quick mode the list is capped in height
            // by listHeight.
            LazyColumn(listHeight(mode), listState, PaddingValues(bottom = 24.dp)) {
                matchItems(shown, rows, query, state)
            }
        } else if (state.appearance.privateMode && inView.isEmpty()) {
            Hint("New idea. Press Enter to keep it.")
        } else if (mode == Mode.Quick) {
            // Pinned ideas lead the strip; the cards below skip them.
            val pinned = pinnedIds.mapNotNull { id -> inView.firstOrNull { it.id == id } }
            val current = inView.filterNot { it.id in pinnedIds }
            // The strip holds at most 12 ideas, pinned ones first. Unpinned ideas near the top can
            // appear both in the strip and among the cards below.
            val chips = (pinned + current).take(12)
            // Cards take up to 20 of the unpinned ideas, starting from the same first items the
            // strip uses.
            val cards = current.take(QUICK_CARDS)
            LazyColumn(listHeight(mode), listState, PaddingValues(bottom = 16.dp)) {
                quickClusters(query, state, cards, ad, ads, pinnedIds, rows, chips, inView)
            }
        } else {
            // Open stays the working view: the idea in progress, pinned, recent and earlier ideas.
            val pinned = pinnedIds.mapNotNull { id -> inView.firstOrNull { it.id == id } }
            // The idea Activity reports as being worked on now; it is left out when it is already
            // pinned, so it appears only once.
            val working = Activity.workingOn(inView, nowMillis())?.takeIf { it.id !in pinnedIds }
            // Everything else, minus the pinned ideas and the working idea.
            val rest = inView.filterNot { it.id in pinnedIds || it.id == working?.id }
            // A short pad has no separate recent section.
            val recent = if (rest.size > RECENT_NOTES) rest.take(RECENT_NOTES) else emptyList()
            val earlier = rest.drop(recent.size)
            // Open mode has no height cap, and its bottom padding is larger than in Quick mode.
            LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
                results(query, state, working, pinned, recent, earlier, ad, ads, rows, inView)
            }
        }
    }
}

// In quick mode the list is capped in height; other modes leave it unbounded.
private fun listHeight(mode: Mode): Modifier =
    if (mode == Mode.Quick) Modifier.heightIn(max = 470.dp) else Modifier

/**
 * The loading placeholder shown until the pad reports loaded.
 */
@Composable
private fun LoadingPad(offline: Boolean) {
    val colors = PadTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (offline) {
            // No spinner while offline.
            Text(
                text = "Can't reach Cybetra yet. Your ideas will show up here as soon as it connects.",
                color = colors.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colors.accent,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Loading your ideas…",
                color = colors.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The placeholder shown for a loaded pad with no ideas and no query.
 */
@Composable
private fun EmptyPad() {
    val c = PadTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A tilted sample sticky note marks where the first idea will appear.
        Box(
            modifier = Modifier
                .rotate(-3f)
                .shadow(8.dp, RoundedCornerShape(3.dp, 3.dp, 14.dp, 3.dp))
                .clip(RoundedCornerShape(3.dp, 3.dp, 14.dp, 3.dp))
                .background(STICKY_PAPERS[0].bg)
                .padding(horizontal = 22.dp, vertical = 18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Uses the first sticky paper palette for both the note background and its ink.
            Text("Your first idea goes here", color = STICKY_PAPERS[0].ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(20.dp))
        Text("Type it, snap it or say it — Enter saves.", color = c.muted, fontSize = 15.sp)
    }
}

// Wraps a pad with its overflow menu (pin, share/copy, delete), drag-and-drop support
// and the delete confirmation dialog.
@Composable
private fun WithActions(
    actions: IdeaActions,
    idea: Idea,
    content: @Composable (onLongPress: () -> Unit, modifier: Modifier) -> Unit,
) {
    // Each wrapped idea keeps its own menu and delete-confirmation flags, so opening one card's
    // menu leaves the others closed.
    val scope = rememberCoroutineScope()
    val device = LocalDevice.current
    val clipboard = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val pinned = idea.id in actions.pinnedIds
    // The share text is rebuilt only when the idea's title or body changes.
    val text = remember(idea.body, idea.title) { shareText(idea) }

    // Remembered per device so the same lambda is passed on each recomposition. It ticks the
    // device and opens the menu.
    val onLongPress: () -> Unit = remember(device) { { device.tick(); menu = true } }
    // Drop handler for dragging the idea out to screen point (x, y). Ideas still waiting to sync
    // are refused with a message. Otherwise onFill decides: a Blocked result reports its own
    // message, and any other result reports the fill position.
    val dragModifier = Modifier.ideaDragSource(text, remember(actions, idea) {
        { x: Int, y: Int ->
            if (actions.pendingIds.contains(idea.id)) {
                actions.onMessage("Could not send that pad — try again")
            } else {
                when (val fill = actions.onFill(idea, x, y)) {
                    is FillResult.Blocked -> actions.onMessage(fill.message)
                    else -> actions.onMessage("Filling at ($x, $y)")
                }
            }
        }
    })

    // The menu sits in the same Box as the card, so the dropdown anchors to that card.
    Box {
        content(onLongPress, dragModifier)

        // The pin toggle receives whether the idea is pinned now, read at composition, and runs in
        // this composable's scope.
        IdeaMenu(
            expanded = menu,
            pinned = pinned,
            onDismiss = { menu = false },
            onPin = { scope.launch { actions.onTogglePin(idea, pinned) } },
            onShare = {
                // Hand the pad to the system share sheet; show a copy confirmation when sharing
                // is unavailable.
                if (!device.share(text)) { clipboard.setText(AnnotatedString(text)); actions.onMessage("Copied — paste it anywhere") }
            },
            onDelete = { confirmDelete = true },
        )
    }

    // The dialog is composed outside the card Box; confirming launches the delete in this
    // composable's scope.
    if (confirmDelete) {
        ConfirmDeleteIdea(
            idea = idea,
            onConfirm = { scope.launch { actions.onDelete(idea) } },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** A card for an idea, wrapped with its actions. */
@Composable
fun CardWithActions(
    actions: IdeaActions,
    idea: Idea,
    query: String,
    state: PadState,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies to the outer Box, not to the card inside it.
    Box (modifier) {
        WithActions(actions, idea) { onLong, drag -> CardWithActionsContent(idea, query, state, actions, onLong, drag) }
    }
}

/** A horizontal strip of free-note cards. */
@Composable
private fun NoteStrip(actions: IdeaActions, ideas: List<Idea>, state: PadState) {
    val rowState = rememberLazyListState()
    // The mouse wheel scrolls this row sideways; the row keeps its own scroll state, separate from
    // the page list.
    LazyRow(
        Modifier.wheelScrollsSideways(rowState, rememberCoroutineScope()), rowState,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) { noteStripItems(ideas, actions) }
}

/** The pinned ideas, laid out against the available width. */
@Composable
private fun PinnedGrid(actions: IdeaActions, ideas: List<Idea>) {
    // Constraints let the grid pick a column count from the width actually available.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) { pinnedGridContent(ideas, actions) }
}

/** The text a card share sends: its title and its words, with any embedded image line (`![...`) dropped. */
fun shareText(idea: Idea): String {
    // Embedded image lines are dropped, the remaining text is trimmed, and blank parts are left
    // out. Title "Trip" with body "![photo](a.png)\nPack bags" gives "Trip\n\nPack bags". distinct
    // stops a body equal to the title from appearing twice.
    val lines = idea.body.lines()
    val value = lines.filterNot { it.trim().startsWith("![") }.joinToString("\n").trim()
    return listOf(idea.title, value).filter { it.isNotBlank() }.distinct().joinToString("\n\n")
}

// Overflow menu for a single idea
@Composable
fun IdeaMenu(
    expanded: Boolean,
    pinned: Boolean,
    onDismiss: () -> Unit,
    onPin: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = PadTheme.colors
    val device = LocalDevice.current
    // The menu opens and closes only through the expanded flag and onDismiss.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        ideaMenuContent(pinned, c, device, onPin, onShare, onDelete, onDismiss)
    }
}

@Composable
private fun Header(
    mode: Mode,
    email: String?,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    showActions: Boolean,
) {
    val c = PadTheme.colors
    // Full mode gets a larger title and slightly more top padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, end = 6.dp, top = if (mode == Mode.Full) 6.dp else 4.dp, bottom = 6.dp),
    ) {
        PadMark()
        Spacer(Modifier.width(8.dp))
        Text(
            "Cybetra",
            color = c.ink, fontSize = if (mode == Mode.Full) 17.sp else 14.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        // Search and settings are hidden when showActions is false, which QuickBar passes while
        // the pad is locked.
        if (showActions) {
            IconButton(onClick = onSearch) {
                Icon(Icons.Outlined.Search, "Search", tint = c.ink2)
            }
            // A missing e-mail becomes empty, so the icon's label falls back to plain "Settings".
            IconButton(onClick = onSettings) { headerSettingsIcon(mode, email.orEmpty(), c) }
        }
    }
}

// The little "folded pad" glyph
@Composable
fun PadMark(size: Int = 18) {
    val c = PadTheme.colors
    // The path runs along the top to 75% of the width, then cuts diagonally to the right edge at
    // 25% of the height. It goes down the right side and along the bottom, then steps in to (25%,
    // 75%) and (25%, 25%) before closing back at the origin.
    Canvas(Modifier.size(size.dp).semantics { contentDescription = "pad" }) {
        val p = Path().apply {
            moveTo(0f, 0f); lineTo(this@Canvas.size.width * 0.75f, 0f); lineTo(this@Canvas.size.width, this@Canvas.size.height * 0.25f)
            lineTo(this@Canvas.size.width, this@Canvas.size.height); lineTo(0f, this@Canvas.size.height)
            lineTo(this@Canvas.size.width * 0.25f, this@Canvas.size.height * 0.75f); lineTo(this@Canvas.size.width * 0.25f, this@Canvas.size.height * 0.25f)
            close()
        }
        // Filled in ink first, then outlined with a 1-pixel paper-coloured stroke over the same
        // path.
        drawPath(p, color = c.ink)
        drawPath(p, color = c.paper, style = Stroke(width = 1f))
    }
}

// subtle ruled lines
@Composable
private fun RuledLines(modifier: Modifier) {
    val line = PadTheme.colors.faint
    Canvas(modifier) {
        // The lines start at the top edge and repeat every 22 dp. A 60 dp box gets lines at 0, 22
        // and 44 dp.
        var y = 0f
        while (y < size.height) {
            drawLine(line, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
            y += 22.dp.toPx()
        }
    }
}

/** Horizontal strip of attachment thumbnails. */
@Composable private fun AttachmentStrip(items: List<Attachment>, onRemove: (Attachment) -> Unit) {
    val c = PadTheme.colors
    // Thumbnails are spaced 8 dp apart and indented 16 dp to line up with the field.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(top = 10.dp),
    ) {
        // Each thumbnail is keyed by its file path.
        attachmentStripItems(items, c, onRemove)
    }
}

// ─── Toolbar — one row: tools or a dictation/recording pill, then Save ──────────────

@Composable
private fun Toolbar(
    recording: Boolean, listening: DictationState?,
    onDictate: (() -> Unit)?, onStopDictation: () -> Unit, onCancelDictation: () -> Unit,
    canSave: Boolean, saved: Boolean,
    hasVoice: Boolean,
    onCamera: () -> Unit, onPhotos: () -> Unit,
    onRecord: () -> Unit, onStopRecording: () -> Unit, onCancelRecording: () -> Unit,
    onSave: () -> Unit,
    onNotes: (() -> Unit)? = null,
) {
    val c = PadTheme.colors
    val device = LocalDevice.current
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, end = 10.dp, top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A live dictation takes priority over the recorder; either pill replaces the tools and
        // fills the row with weight 1.
        if (listening != null) {
            ListeningPill(listening, onCancelDictation, onStopDictation, Modifier.weight(1f))
        } else if (recording) {
            RecordingPill(onCancelRecording, onStopRecording, Modifier.weight(1f))
        } else {
            // Only the capture tools the device supports.
            if (device.canTakePhoto) ToolButton(cameraIcon, "Take a photo", onCamera)
            if (device.canPickImages) ToolButton(photosIcon, "Add a photo", onPhotos)
            // With a dictator the mic dictates; otherwise it records, and the label reads "Record
            // again" once a voice note is attached.
            if (onDictate != null) ToolButton(micIcon, SPEAK_BUTTON, onDictate)
            else if (device.canRecord) {
                ToolButton(
                    micIcon,
                    if (hasVoice) "Record again" else "Record a voice note", onRecord,
                )
            }
            if (onNotes != null) ToolButton(notesIcon, NOTES_BUTTON, onNotes)
            // Pushes the save button to the right end of the row.
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.width(8.dp))
        // The save button stays in the row in every state, including beside a pill.
        SaveButton(canSave, saved, onSave)
    }
}

/** Banner for the current note-taking session; shows nothing when there is no session and opens the notes on tap. */
@Composable
private fun NotesBanner(
    notes: Notes,
    onOpen: () -> Unit,
) {
    val c = PadTheme.colors
    // The banner follows the session flow; with no session it returns before drawing anything.
    val session by notes.session.collectAsState()
    val s = session ?: return
    val state by s.state.collectAsState()
    // The dot's alpha swings from 1 to 0.3 and back, 800 ms each way.
    val pulse = rememberInfiniteTransition().animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
    )
    Row(
        Modifier
            .padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(c.accent.copy(alpha = 0.12f))
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The red pulsing dot is used only while listening; other phases show a steady accent dot.
        val live = state.phase == NotesPhase.Listening
        // Status dot pulses while listening.
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (live) c.danger.copy(alpha = pulse.value) else c.accent),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            when {
                // Error and Done are checked first; a live session shows elapsed time; anything
                // else describes processing of a recording by its name, or "the recording" when it
                // has none.
                state.phase == NotesPhase.Error -> "Note taking stopped"
                state.phase == NotesPhase.Done -> "Your notes are ready to keep"
                state.live -> "Taking notes · ${formatClock(state.position)}"
                else -> "Making notes from ${state.name ?: "the recording"}"
            },
            Modifier.weight(1f),
            color = c.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("Open", color = c.accentText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** An icon button whose label is used as the icon's content description. */
@Composable
private fun ToolButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // The label doubles as the accessibility description, since the button shows no text.
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label)
    }
}

// A pill with a level-scaled dot, a status line and cancel and done buttons.
@Composable
private fun ListeningPill(
    state: DictationState,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    val c = PadTheme.colors
    // The input level is eased over 90 ms so the dot does not jitter between samples.
    val level by animateFloatAsState(state.level, animationSpec = tween(90))
    val download = state.download
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(c.canvas)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A dot that scales with the input level.
        Box(
            Modifier
                .size(10.dp)
                .scale(1f + level * 0.9f)
                .clip(CircleShape)
                .background(c.danger),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            when {
                download != null -> {
                    // Progress uses Long arithmetic with integer division, and the total is raised
                    // to at least 1. 30 of 120 reads "25%", and a total of 0 divides by 1.
                    val (done, total) = download
                    "Getting ready · ${(done * 100L / total.coerceAtLeast(1L))}%"
                }
                // After a download finishes, the Finishing phase shows that the last words are
                // being written.
                state.phase == DictationPhase.Finishing -> "Writing the last words…"
                else -> "Listening"
            },
            Modifier.weight(1f),
            color = c.ink,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onCancel) {
            Icon(Icons.Rounded.Close, "Discard, write nothing down", tint = c.inkQuiet)
        }
        // Done is disabled while the session is already finishing, so it cannot be asked to stop
        // twice.
        IconButton(onClick = onDone, enabled = state.phase != DictationPhase.Finishing) {
            Icon(Icons.Rounded.Check, "Done — write down what was said", tint = c.ink)
        }
    }
}

// A pill with a pulsing dot, a running m:ss timer and cancel and stop buttons.
@Composable
private fun RecordingPill(
    onCancel: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier,
) {
    val c = PadTheme.colors
    // Starts at 0 each time the pill enters composition, so each recording is timed from zero.
    var seconds by remember { mutableIntStateOf(0) }
    // Counts up once per second while the pill is shown.
    LaunchedEffect(Unit) {
        // The loop runs until the pill leaves composition, which cancels this effect.
        while (true) {
            delay(1000L)
            seconds = seconds + 1
        }
    }
    // A faster pulse than the notes banner: alpha 1 to 0.35, 700 ms each way.
    val pulse by rememberInfiniteTransition().animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
    )
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(c.canvas)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(c.danger.copy(alpha = pulse))
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",
            modifier = Modifier
                .weight(1f)
                .semantics { stateDescription = "$seconds seconds" },
            color = c.ink,
            fontWeight = FontWeight.Medium,
        )
        IconButton(onClick = onCancel) {
            Icon(Icons.Rounded.Close, contentDescription = "Cancel recording", tint = c.ink)
        }
        IconButton(onClick = onStop) {
            Icon(Icons.Rounded.Stop, contentDescription = "Stop recording", tint = c.danger)
        }
    }
}

/**
 * The round save button. A faint ink ring is added when the accent is very light, so
 * the button stays visible. Springs slightly larger while saved, and shows a check
 * once it is saved and no longer enabled.
 */
@Composable
private fun SaveButton(
    enabled: Boolean,
    saved: Boolean,
    onClick: () -> Unit,
) {
    val c = PadTheme.colors
    // The spring bounces the button up to 1.12 while saved and back to 1 afterwards.
    val scale by animateFloatAsState(
        targetValue = if (saved) 1.12f else 1f,
        animationSpec = PadTheme.bouncy(),
    )
    // The button is accent-filled while it can save or has just saved, and faint otherwise. The
    // ring is added when the accent's luminance is above 0.8.
    val circle = Modifier
        .scale(scale)
        .size(46.dp)
        .clip(CircleShape)
        .background(if (enabled || saved) c.accent else c.faint)
        // A very light accent has little contrast with the background; outline it.
        .then(
            if (c.accent.luminance() > 0.8f) Modifier.border(1.dp, c.ink.copy(alpha = 0.15f), CircleShape)
            else Modifier,
        )
        .clickable(enabled = enabled, onClick = onClick)

    Box(
        modifier = circle.semantics {
            // Screen readers hear "Saved" during the save flash and "Save" otherwise.
            contentDescription = if (saved) "Saved" else "Save"
            role = Role.Button
        },
        contentAlignment = Alignment.Center,
    ) {
        // The check shows only right after a save while the box is empty. Typing again during the
        // flash brings the send icon back.
        Icon(
            imageVector = if (saved && !enabled) Icons.Filled.Check else Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (enabled || saved) c.onAccent else c.muted,
        )
    }
}

/**
 * A weighted sum of the colour's channel values as stored. White gives 1.0, and pure yellow gives
 * 0.2126 + 0.7152 = 0.9278, which is above the 0.8 ring threshold.
 */
private fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue

/**
 * The line under the controls: a small dot and a short note about saving and sync.
 */
@Composable
private fun StatusLine(state: PadState, justSaved: Boolean) {
    val c = PadTheme.colors
    val waiting = state.pendingIds.size

    // The first match wins. Offline with nothing waiting gives null, which hides the line.
    val text = when {
        justSaved && state.sync == SyncState.Offline -> "Saved on this device · syncs when you're back online"
        justSaved -> "Saved"
        // Shown only while offline with some ideas still waiting to sync; it counts pendingIds.
        state.sync == SyncState.Offline && waiting > 0 -> "Offline · $waiting waiting to sync"
        else -> null
    }

    // The line fades in and out rather than jumping; text is null whenever it should be hidden.
    AnimatedVisibility(visible = text != null, enter = fadeIn(), exit = fadeOut()) {
        // Accent for a fresh save, ink for the offline notice.
        val tone = if (justSaved) c.accent else c.ink
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).background(tone, CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(
                text.orEmpty(),
                style = MaterialTheme.typography.labelMedium,
                color = tone,
                fontWeight = if (justSaved) FontWeight. SemiBold else FontWeight.Normal,
            )
        }
    }
}

@Composable
fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = PadTheme.colors.muted,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
    )
}

// A single idea row: its headline, optional snippet, first image, pin or time, and a pending marker.
@Composable
fun IdeaRow(
    idea: Idea,
    query: String = "",
    pending: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pinned: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    val c = PadTheme.colors
    // Hover is tracked to tint the row's background on pointer devices.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (hovered) c.surface else Color.Transparent)
            .hoverable(hover)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .then(if (onLongClick != null) Modifier.onSecondaryClick(onLongClick) else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Query matches in the headline are highlighted in the accent text colour.
            Text(
                text = highlight(idea.headline, query, c.accentText),
                style = MaterialTheme.typography.bodyMedium,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
            )
            // An idea with no snippet but with a voice note reads "Voice note", unless its
            // headline already says exactly that.
            val preview = idea.snippet.ifEmpty {
                if (idea.voice != null && idea.headline != "Voice note") "Voice note" else ""
            }
            if (preview.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = highlight(preview, query, c.accentText),
                    fontSize = 14.sp,
                    color = c.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only the first image becomes a 44 dp cropped thumbnail.
        idea.images.firstOrNull()?.let { img ->
            AsyncImage(
                model = mediaModel(img.url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.surface),
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // A pinned row shows the pin instead of the creation time.
            if (pinned) {
                Icon(
                    pinIcon, "Pinned", tint = c.accentText,
                    modifier = Modifier.size(14.dp),
                )
            } else {
                Text(
                    relativeTime(idea.createdAt, nowMillis()),
                    fontSize = 12.sp,
                    color = c.muted,
                )
            }
            // A sync dot sits under the time or pin while the idea waits to sync.
            if (pending) {
                Spacer(Modifier.height(6.dp))
                SyncDot()
            }
        }
    }
}

// The sync-status dot, the keyboard, attachment and dictation handlers of the
// quick bar, and the item builders for its lazy list of matches, pinned and
// recent ideas, and ads.
@Composable
private fun SyncDot() {
    // A 9 dp hollow ring, 2 dp wide, in the accent colour. Screen readers hear "Not synced yet".
    val c = PadTheme.colors
    Box(
        Modifier
            .size(9.dp)
            .clip(CircleShape)
            .border(2.dp, c.accent, CircleShape)
            .semantics { syncDotSemantics(this) },
    )
}

/**
 * Accepts an idea and two integers and returns Unit.
 */
@Suppress("UNUSED_PARAMETER")
private fun noopIdeaCallback(idea: Idea, anchor: Int, bounds: Int) = Unit

/**
 * Accepts an idea and returns Unit.
 */
@Suppress("UNUSED_PARAMETER")
private fun noopIdeaClick(idea: Idea) = Unit

/**
 * Accepts a message and returns Unit.
 */
@Suppress("UNUSED_PARAMETER")
private fun noopMessage(message: String) = Unit

/* ---- New-idea field handlers ---- */

private fun KeyboardActionScope.saveOnIme(
    canSave: Boolean,
    pad: Pad,
    device: DeviceKit,
    scope: CoroutineScope,
    field: MutableState<TextFieldValue>,
    attachments: MutableState<List<Attachment>>,
    mode: Mode,
    onDone: () -> Unit,
    captured: MutableIntState,
    justSaved: MutableState<Boolean>,
) {
    // Runs the holder-based save from a keyboard action, so the IME send key behaves like the save
    // button.
    quickBarSave(canSave, pad, device, scope, field, attachments, mode, onDone, captured, justSaved)
}

private fun SemanticsPropertyReceiver.fieldDescription() {
    // Labels the field for screen readers.
    contentDescription = "New idea"
}

private fun onFieldChange(field: MutableState<TextFieldValue>, value: TextFieldValue) {
    // Replaces the held field value with the new text and selection.
    updateField(field, value)
}

private fun onMicToggled(recording: MutableState<Boolean>, started: Boolean) {
    // Writes the recorder's grant result into the recording flag.
    setRecording(recording, started)
}

private fun removeAttachment(attachments: MutableState<List<Attachment>>, gone: Attachment) {
    // Removes the first attachment equal to the given one.
    setAttachments(attachments, attachmentsOf(attachments) - gone)
}

/* ---- Dictation and recording handlers ---- */

// Drops the running dictation and restores the text that was typed after it began.
private fun cancelDictation(
    dictation: MutableState<Dictation?>,
    dictator: Dictator?,
    spokenAfter: MutableState<String>,
    field: MutableState<TextFieldValue>,
) {
    // The session is cancelled and then released on the dictator; without a session only the reset
    // below happens.
    dictationOf(dictation)?.let { d ->
        d.cancel()
        dictator?.endDictation(d)
    }
    setDictation(dictation, null)
    // The restored text is the one quickBarDictate stored from the field when dictation began,
    // with the cursor at its end.
    updateField(field, TextFieldValue(spokenAfterOf(spokenAfter), TextRange(spokenAfterOf(spokenAfter).length)))
}

private fun onAttachmentPicked(
    onMessage: (String) -> Unit,
    attachments: MutableState<List<Attachment>>,
    picked: Attachment?,
) {
    // Nothing is attached when the picker or camera returns null; otherwise the one item goes
    // through the limit check.
    picked?.let { a -> quickBarAttachInBox(onMessage, attachments, listOf(a)) }
}

private fun onOverlayRecordingToggled(recording: MutableState<Boolean>, started: Boolean) {
    // Writes the overlay recorder's grant result into the recording flag.
    setRecording(recording, started)
}

// Keeps only the newest audio recording among the attachments, then transcribes it.
private fun onRecorded(
    notes: Notes?,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    attachments: MutableState<List<Attachment>>,
    transcribing: MutableState<Boolean>,
    field: MutableState<TextFieldValue>,
    recorded: Attachment?,
) {
    // The recording flag clears first, even when no audio came back.
    setRecording(recording, false)
    // A new recording replaces any voice note already attached.
    recorded?.let { audio ->
        setAttachments(attachments, attachmentsOf(attachments).filterNot { it.kind == MediaKind.Audio } + audio)
    }
    // Transcription runs only with both a recording and a Notes instance; it joins words onto
    // whatever the field holds when it returns.
    if (recorded != null && notes != null) {
        scope.launch { transcribe(notes, recorded, transcribing, attachments, field) }
    }
}

/* ---- Lazy list item builders ---- */

@Composable
private fun LazyItemScope.searchHeader(shown: List<Idea>) {
    // The trailing count is the number of matches shown, after the Quick-mode cap.
    SectionTitle("Already in your pad", trailing = shown.size.toString())
}

/**
 * Ids key the lazy items so each card keeps its state when the list reorders; keys must be unique
 * within one list.
 */
private fun ideaItemKey(idea: Idea): Any = idea.id

private fun LazyListScope.matchItems(
    shown: List<Idea>,
    actions: IdeaActions,
    query: String,
    state: PadState,
) {
    // The header carries a fixed key so it is not confused with the id-keyed cards after it.
    item(key = "h-match") { searchHeader(shown) }
    // Cards get the query so their text can highlight it.
    items(shown, key = ::ideaItemKey) { idea ->
        CardWithActions(actions, idea, query, state)
    }
}

@Composable
private fun LazyItemScope.adItem(ad: AppAd, ads: Ads) {
    // The ad card is inset by 6 dp.
    AdCard(ad, ads, Modifier.padding(horizontal = 6.dp))
}

@Composable
private fun LazyItemScope.recentCardItem(
    actions: IdeaActions,
    idea: Idea,
    state: PadState,
) {
    // An empty query, so nothing in these cards is highlighted.
    CardWithActions(actions, idea, "", state)
}

@Composable
private fun LazyItemScope.recentHeader(pinnedIds: List<*>) {
    // The title becomes "Pinned & recent" when any id is pinned, even if that idea is not in view.
    SectionTitle(if (pinnedIds.isEmpty()) "Recent" else "Pinned & recent")
}

@Composable
private fun LazyItemScope.noteStripItem(actions: IdeaActions, strip: List<Idea>, state: PadState) {
    // The whole strip is one item of the outer list and scrolls sideways on its own.
    NoteStrip(actions, strip, state)
}

@Composable
private fun LazyItemScope.latestHeader(inView: List<*>) {
    // The count is all ideas in view, not the cards shown. With 35 ideas in view the title reads
    // 35 while at most 20 cards appear.
    SectionTitle("Latest", trailing = inView.size.toString())
}

@Composable
private fun LazyItemScope.adItemSecond(ad: AppAd, ads: Ads) {
    // Same inset ad card as adItem.
    AdCard(ad, ads, Modifier.padding(horizontal = 6.dp))
}

@Composable
private fun QuickBarHeaderContent(
    mode: Mode,
    state: PadState,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    captureOnly: Boolean,
) {
    // Without a session the e-mail is empty and the settings icon is labelled plainly. Actions are
    // hidden while locked.
    Header(mode, state.session?.email ?: "", onSearch, onSettings, !captureOnly)
}

private fun quickBarAttachInBox(
    onMessage: (String) -> Unit,
    attachments: MutableState<List<Attachment>>,
    added: List<Attachment>,
) {
    // Unlike attachInBox there is no early return, so an empty list still writes the merged list
    // and shows no message.
    val merged = Pictures.add(attachments.value, added)
    // Some added picture did not make it into the merged list: the limit was hit.
    if (added.any { new -> merged.none { it.path == new.path } }) {
        onMessage(Pictures.FULL)
    }
    attachments.value = merged
}

private fun quickBarDictate(
    dictator: Dictator?,
    field: MutableState<TextFieldValue>,
    spokenAfter: MutableState<String>,
    dictation: MutableState<Dictation?>,
) {
    // Does nothing without a dictator.
    val d = dictator ?: return
    // Remember the text typed before dictation starts.
    spokenAfter.value = field.value.text
    // Assigning a new session also replaces any session already held.
    dictation.value = d.dictate()
}

private fun quickBarSave(
    canSave: Boolean,
    pad: Pad,
    device: DeviceKit,
    scope: CoroutineScope,
    field: MutableState<TextFieldValue>,
    attachments: MutableState<List<Attachment>>,
    mode: Mode,
    onDone: () -> Unit,
    captured: MutableIntState,
    justSaved: MutableState<Boolean>,
) {
    // Unlike save() in QuickBar, the text is not trimmed here, and the device ticks on save.
    if (!canSave) return
    val text = field.value.text
    val images = attachments.value
    field.value = TextFieldValue("")
    attachments.value = emptyList()
    pad.saveDraft("")
    device.tick()
    scope.launch {
        pad.capture(text, images)
        captured.intValue++
        justSaved.value = true
        // In Quick mode the bar closes 450 ms after capture returns. justSaved then stays true
        // another 1400 ms, about 1850 ms in all; in Open mode it lasts 1400 ms.
        if (mode == Mode.Quick) { delay(450); onDone() }
        delay(1400); justSaved.value = false
    }
}

@Composable
private fun QuickBarUpdate(
    pad: Pad, state: PadState, mode: Mode, focusSignal: Int,
    onOpen: (Idea) -> Unit, onSearch: () -> Unit, onSettings: () -> Unit, onDone: () -> Unit,
    captureOnly: Boolean, ads: Ads? = null,
    onPinAt: (Idea, Int, Int) -> Unit = { _, _, _ -> },
    onDeleted: (Idea) -> Unit = {}, onMessage: (String) -> Unit = {},
    autoFocus: Boolean = true,
    notes: Notes? = null, onNotes: () -> Unit = {},
    prefill: Prefill, dictator: Dictator? = null,
) {
    // Forwards every argument by position in QuickBar's order. dictator defaults to null here, and
    // that null replaces QuickBar's own default of notes, so with defaults the mic records instead
    // of dictating.
    QuickBar(
        pad, state, mode, focusSignal, onOpen, onSearch, onSettings, onDone,
        captureOnly, ads, onPinAt, onDeleted, onMessage, autoFocus,
        notes, onNotes, prefill, dictator,
    )
}

@Composable
private fun LoadingPadUpdate(offline: Boolean) {
    // Forwards the offline flag to LoadingPad.
    LoadingPad(offline)
}

@Composable
private fun EmptyPadUpdate() {
    // Draws the empty-pad placeholder.
    EmptyPad()
}

@Composable
private fun WithActionsUpdate(
    actions: IdeaActions, idea: Idea,
    content: @Composable (() -> Unit, Modifier) -> Unit,
) {
    // Passes the idea and its content builder straight to WithActions.
    WithActions(actions, idea, content)
}

@Composable
private fun CardWithActionsContent(
    idea: Idea,
    query: String,
    state: PadState,
    actions: IdeaActions,
    onLong: () -> Unit,
    drag: Modifier,
) {
    // Cards are marked while the idea waits to sync or exists only locally.
    val highlighted = idea.id in state.pendingIds || idea.isLocal
    // The open callback is remembered per actions and idea, so the card gets the same lambda
    // across recompositions.
    IdeaCard(idea, query, highlighted, remember(actions, idea) { { actions.onOpen(idea) } }, onLong, drag)
}

@Composable
private fun CardWithActionsUpdate(
    actions: IdeaActions, idea: Idea, query: String, state: PadState,
    modifier: Modifier,
) {
    // Passes every argument, modifier included, to CardWithActions.
    CardWithActions(actions, idea, query, state, modifier)
}

/**
 * Prefixes the id, so id 42 becomes "n-42".
 */
private fun noteStripKey(it: Idea): String = "n-${it.id}"

/** Items of the note strip, one per idea, each wrapped with its [actions]. */
private fun LazyListScope.noteStripItems(
    ideas: List<Idea>,
    actions: IdeaActions,
) {
    // Items are built by index, and each one reads its idea with ideas[i].
    items(ideas.size, key = { noteStripKey(ideas[it]) }) { i ->
        WithActions(actions, ideas[i]) { onLong, drag ->
        NoteCard(
            idea = ideas[i],
            showHandle = true,
            mono = false,
            onOpen = { actions.onOpen(ideas[i]) },
            onLongPress = onLong,
            dragHandle = drag,
            pinRadius = 11f,
            pinOwnRow = false,
        )
        }
    }
}

/** Pinned notes as a wrapping grid. */
@Composable
private fun BoxWithConstraintsScope.pinnedGridContent(ideas: List<Idea>, actions: IdeaActions) {
    val gap = 12.dp
    val target = 172.dp
    // Columns are the width divided by 172 dp, rounded down and clamped to 2 through 5. 600 dp
    // gives 3, 300 dp gives 1 which is raised to 2, and 1000 dp gives 5.
    val cols = (maxWidth / target).toInt().coerceIn(2, 5)
    // Each cell is its share of the width minus 12 dp: 600 dp over 3 columns gives 188 dp cells
    // with a 169.2 dp body.
    val cell = maxWidth / cols - gap
    Column {
        // Ideas fill rows left to right, and the last row may be short: 7 ideas in 3 columns give
        // rows of 3, 3 and 1.
        ideas.chunked(cols).forEach { row ->
            Row {
                row.forEach { idea ->
                    WithActions(actions, idea) { onLong, drag ->
                    val open = remember(actions, idea) { { actions.onOpen(idea) } }
                    StickyNote(
                        idea = idea,
                        showHandle = true,
                        overrideWidth = cell,
                        onOpen = open,
                        onLongPress = onLong,
                        dragHandle = drag,
                        bodySize = cell * 0.9f,
                    )
                    }
                }
            }
        }
    }
}

/**
 * The idea's overflow menu: Pin, Share (or Copy) and Delete. Each item dismisses the
 * menu before running its action.
 */
@Composable
private fun ColumnScope.ideaMenuContent(
    pinned: Boolean,
    c: PadColors,
    device: DeviceKit,
    onPin: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each item closes the menu before running its action.
    DropdownMenuItem(
        onClick = { onDismiss(); onPin() },
        text = { Text(ideaMenuPinLabel(pinned)) },
        leadingIcon = { ideaMenuPinIcon(c) },
    )
    DropdownMenuItem(
        onClick = { onDismiss(); onShare() },
        text = { Text(if (device.canShare) "Share" else "Copy") },
        leadingIcon = {
            Icon(Icons.Filled.Share, null, tint = c.ink)
        },
    )
    // Delete is drawn in the danger colour; it only asks for confirmation through the caller.
    DropdownMenuItem(
        onClick = { onDismiss(); onDelete() },
        text = { Text("Delete", color = c.danger) },
        leadingIcon = {
            Icon(Icons.Filled.Delete, null, tint = c.danger)
        },
    )
}

/** The toggle names its ACTION. */
@Composable
private fun ideaMenuPinLabel(pinned: Boolean): String =
    if (pinned) "Unpin" else "Pin"

@Composable
private fun ideaMenuPinIcon(c: PadColors): Unit =
    Icon(
        Icons.Filled.PushPin,
        null,
        tint = c.ink,
    )

// ── Header ──────────────────────────────────────────────────────────

@Composable
private fun headerSearchIcon(c: PadColors) {
    // A search icon labelled for screen readers, in the muted colour.
    Icon(Icons.Filled.Search, "Search your pad", tint = c.muted)
}

/**
 * Full mode shows the account glyph, other modes the gear. The description names the
 * account's e-mail when there is one.
 */
@Composable
private fun headerSettingsIcon(mode: Mode, email: String, c: PadColors) {
    // The e-mail, when present, goes into the icon's accessibility description.
    Icon(
        if (mode == Mode.Full) Icons.Filled.AccountCircle else Icons.Filled.Settings,
        if (email.isNotEmpty()) "Settings for $email" else "Settings",
        tint = c.muted,
    )
}

/**
 * The pad mark, drawn on a 40-unit grid scaled to the canvas width: an ink square at 90%
 * behind an accent square, with a canvas-coloured dot on top.
 */
private fun SemanticsPropertyReceiver.padMarkDescription() {
    contentDescription = ""
}

private fun DrawScope.padMarkDraw(c: PadColors) {
    // Everything is measured in fortieths of the canvas width. A 40-pixel canvas gives u = 1; a
    // 20-pixel canvas gives u = 0.5, so the ink shape sits at (3, 0) with size 17 by 19.
    val u = size.width / 40f
    // The ink shape is shifted right and is taller than the accent square drawn over it, so it
    // shows above and to the right.
    drawRoundRect(c.ink.copy(alpha = 0.9f), Offset(6f * u, 0f), Size(34f * u, 38f * u), CornerRadius(8f * u))
    drawRoundRect(c.accent, Offset(0f, 6f * u), Size(34f * u, 34f * u), CornerRadius(8f * u))
    // The dot sits on the accent square's right edge, 12 units down.
    drawCircle(c.canvas, radius = 4f * u, center = Offset(34f * u, 12f * u))
}

// Draws up to three ruled lines of shrinking width, skipping any that fall below the canvas.
private fun DrawScope.drawRuledLines(line: Color) {
    // Lines fall at 27, 55 and 83 dp, with widths of 92%, 78% and 55% of the canvas. A 60 dp
    // canvas draws only the first two.
    val gap = 28.dp.toPx()
    val top = 27.dp.toPx()
    val widths = listOf(0.92f, 0.78f, 0.55f)
    widths.forEachIndexed { i, w ->
        val y = top + gap * i
        if (y < size.height) {
            drawLine(
                color = line,
                start = Offset(0f, y),
                end = Offset(size.width * w, y),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

private fun attachmentKey(attachment: Attachment): Any {
    // The file path is the lazy key, so paths must be unique within the strip.
    return attachment.path
}

private fun LazyListScope.attachmentStripItems(
    items: List<Attachment>,
    c: PadColors,
    onRemove: (Attachment) -> Unit,
) = items(items.size, key = { attachmentKey(items[it]) }, contentType = { null }, itemContent = attachmentItem(items, c, onRemove))

private fun notesBannerState(state: State<NotesState>): NotesState {
    // Reads the current notes state from its holder.
    return state.value
}

private fun notesBannerPulse(pulse: State<Float>): Float {
    // Reads the current pulse alpha.
    return pulse.value
}

@Composable
private fun toolButtonIcon(icon: ImageVector, label: String) {
    // A 22 dp icon in the muted colour, labelled with the given text.
    val muted = PadTheme.colors.muted
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(22.dp),
        tint = muted
    )
}


@Composable
private fun listeningDropIcon(c: PadColors) {
    // A close icon labelled for dropping the spoken words.
    Icon(Icons.Filled.Close, "Drop what was said", tint = c.muted)
}

@Composable
private fun listeningDoneIcon(c: PadColors) {
    // A check icon in the accent text colour, labelled for finishing speech.
    Icon(Icons.Filled.Check, "Done speaking", tint = c.accentText)
}

private fun listeningPillLevel(level: State<Float>): Float {
    // Reads the current animated level.
    return level.value
}

private fun recordingSemantics(seconds: MutableIntState, semantics: SemanticsPropertyReceiver) {
    // Screen readers hear the live count, for example "Recording, 12 seconds".
    semantics.contentDescription = "Recording, ${recordingSeconds(seconds)} seconds"
}

@Composable
private fun recordingDiscardIcon(c: PadColors) {
    // A muted close icon labelled for discarding the recording.
    Icon(Icons.Filled.Close, "Discard recording", tint = c.muted)
}

@Composable
private fun recordingKeepIcon(c: PadColors) {
    // An accent check icon labelled for keeping the recording.
    Icon(Icons.Filled.Check, "Keep recording", tint = c.accentText)
}

private fun recordingSeconds(seconds: MutableIntState): Int {
    // Reads the seconds counter.
    return seconds.intValue
}

private fun setRecordingSeconds(seconds: MutableIntState, value: Int) {
    // Overwrites the seconds counter.
    seconds.intValue = value
}

private fun recordingPulse(pulse: State<Float>): Float {
    // Reads the current pulse alpha.
    return pulse.value
}

private fun saveSemantics(saved: Boolean, semantics: SemanticsPropertyReceiver) {
    // Screen readers hear "Saved" or "Save idea".
    semantics.contentDescription = if (saved) "Saved" else "Save idea"
}

private fun saveScale(scale: State<Float>): Float {
    // Reads the current scale.
    return scale.value
}

@Composable
private fun AnimatedVisibilityScope.statusLineText(text: String?, justSaved: Boolean, c: PadColors) {
    // A null text shows as empty, in the accent text colour after a save and muted otherwise.
    val s = text.orEmpty()
    val color = if (justSaved) c.accentText else c.muted
    Text(
        text = s,
        modifier = Modifier
            .padding(start = 26.dp, top = 8.dp)
        ,
        color = color,
        fontSize = 13.sp,
    )
}

private fun ideaRowHovered(hovered: State<Boolean>): Boolean {
    // Reads whether the pointer is over the row.
    return hovered.value
}

private fun syncDotSemantics(semantics: SemanticsPropertyReceiver) {
    // Labels the sync dot for screen readers.
    semantics.contentDescription = "Not synced yet"
}

/** Each tile of the attachment strip, drawn by [AttachmentStripItem]. */
private fun attachmentItem(
    items: List<Attachment>,
    c: PadColors,
    onRemove: (Attachment) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit {
    // The item builder is created once and wrapped in the receiver lambda that items expects; each
    // call passes on the scope and the index.
    val item = AttachmentStripItem(items, c, onRemove)
    return { index -> item(this, index) }
}

/** The quick view: a strip of pinned and recent ideas, then the latest cards and the sponsored card. */
@Suppress("UNUSED_PARAMETER")
private fun LazyListScope.quickClusters(
    query: String, state: PadState, cards: List<Idea>, ad: AppAd?, ads: Ads?,
    pinnedIds: List<String>, actions: IdeaActions, chips: List<Idea>, inView: List<Idea>,
) {
    // The header and strip appear only when there is something to show in the strip.
    if (chips.isNotEmpty()) {
        item(key = "h-recent") { recentHeader(pinnedIds) }
        item(key = "strip") { noteStripItem(actions, chips, state) }
    }
    item(key = "h-latest") { latestHeader(inView) }
    // The sponsored card goes before the fourth card, or after the list when it is shorter.
    cards.forEachIndexed { index, idea ->
        if (ad != null && ads != null && index == 3) item(key = "ad-${ad.id}") { adItem(ad, ads) }
        item(key = "c-${idea.id}") { recentCardItem(actions, idea, state) }
    }
    // Covers short lists, where index 3 is never reached.
    if (ad != null && ads != null && cards.size <= 3) item(key = "ad-${ad.id}") { adItem(ad, ads) }
}

/** The open view: the idea being worked on, the pinned grid, the recent strip and the earlier cards. */
private fun LazyListScope.results(
    query: String, state: PadState, working: Idea?, pinned: List<Idea>, recent: List<Idea>,
    earlier: List<Idea>, ad: AppAd?, ads: Ads?, actions: IdeaActions, inView: List<Idea>,
) {
    // The working idea gets a title from Activity and a card that highlights the query.
    if (working != null) {
        item(key = "h-working") { SectionTitle(Activity.workingOnLabel(working)) }
        item(key = "w-${working.id}") { CardWithActions(actions, working, query, state) }
    }
    if (pinned.isNotEmpty()) {
        item(key = "h-pinned") { SectionTitle("Pinned", trailing = "${pinned.size}") }
        // The whole pinned grid is a single item of the outer list.
        item(key = "pinned") { PinnedGrid(actions, pinned) }
    }
    if (recent.isNotEmpty()) {
        item(key = "h-recent") { SectionTitle("Recent") }
        item(key = "recent") { NoteStrip(actions, recent, state) }
    }
    if (earlier.isNotEmpty()) {
        // Titled "Your ideas" when there is no recent strip, and "Earlier" otherwise. The count is
        // every idea in view.
        item(key = "h-all") { SectionTitle(if (recent.isEmpty()) "Your ideas" else "Earlier", trailing = "${inView.size}") }
    }
    earlier.forEachIndexed { index, idea ->
        if (ad != null && ads != null && index == 3) item(key = "ad-${ad.id}") { adItemSecond(ad, ads) }
        item(key = "c-${idea.id}") { CardWithActions(actions, idea, query, state) }
    }
    if (ad != null && ads != null && earlier.size <= 3) item(key = "ad-${ad.id}") { adItemSecond(ad, ads) }
}

/* ---- State access for the handlers above ---- */

private fun updateField(field: MutableState<TextFieldValue>, value: TextFieldValue) { field.value = value }
/**
 * Reads the held attachment list.
 */
private fun attachmentsOf(attachments: MutableState<List<Attachment>>): List<Attachment> = attachments.value
/**
 * Replaces the held attachment list.
 */
private fun setAttachments(attachments: MutableState<List<Attachment>>, list: List<Attachment>) { attachments.value = list }
/**
 * Writes the recording flag.
 */
private fun setRecording(recording: MutableState<Boolean>, value: Boolean) { recording.value = value }
/**
 * Reads the held dictation session.
 */
private fun dictationOf(dictation: MutableState<Dictation?>): Dictation? = dictation.value
/**
 * Replaces the held dictation session.
 */
private fun setDictation(dictation: MutableState<Dictation?>, value: Dictation?) { dictation.value = value }
/**
 * Reads the text stored when dictation began.
 */
private fun spokenAfterOf(spokenAfter: MutableState<String>): String = spokenAfter.value

/** Writes what [audio] says after the box's text; the voice note stays attached either way. */
@Suppress("UNUSED_PARAMETER")
private suspend fun transcribe(
    notes: Notes, audio: Attachment, transcribing: MutableState<Boolean>,
    attachments: MutableState<List<Attachment>>, field: MutableState<TextFieldValue>,
) {
    // The flag is set before the call, so the placeholder shows while the audio is read.
    transcribing.value = true
    val said = notes.transcribe(audio.path)
    if (!said.isNullOrBlank()) {
        // The words are joined onto the field text as it is when transcription returns, and the
        // cursor goes to the end.
        val text = joinWords(field.value.text, said)
        updateField(field, TextFieldValue(text, TextRange(text.length)))
    }
    // Cleared after any result, including an empty one.
    transcribing.value = false
}
