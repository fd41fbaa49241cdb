package app.cybetra.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.cybetra.core.Ads
import app.cybetra.core.AppAd
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The sync-status dot, the keyboard, attachment and dictation handlers of the
// quick bar, and the item builders for its lazy list of matches, pinned and
// recent ideas, and ads.
// Members used here but declared elsewhere in the class:
//   fun CardWithActions(actions: IdeaActions, idea: Idea, query: String, state: PadState, modifier: Modifier = Modifier)
//   fun NoteStrip(actions: IdeaActions, ideas: List<Idea>, state: PadState)
//   fun updateField(field: MutableState<TextFieldValue>, value: TextFieldValue)
//   fun attachmentsOf(attachments: MutableState<List<Attachment>>): List<Attachment>
//   fun setAttachments(attachments: MutableState<List<Attachment>>, list: List<Attachment>)
//   fun setRecording(recording: MutableState<Boolean>, value: Boolean)
//   fun dictationOf(dictation: MutableState<Dictation?>): Dictation?
//   fun setDictation(dictation: MutableState<Dictation?>, value: Dictation?)
//   fun spokenAfterOf(spokenAfter: MutableState<String>): String
//   fun attachInBox(onMessage: (String) -> Unit, attachments: MutableState<List<Attachment>>, added: List<Attachment>)
//   fun syncDotSemantics(receiver: SemanticsPropertyReceiver)
//   suspend fun transcribe(notes: Notes, audio: Attachment, transcribing: MutableState<Boolean>,
//       attachments: MutableState<List<Attachment>>, field: MutableState<TextFieldValue>)
//   save (by name only)
@Composable
private fun SyncDot() {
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
 * These callbacks ignore their arguments; the suppression silences the unused-parameter warning.
 */
@Suppress("UNUSED_PARAMETER")
private fun noopIdeaCallback(idea: Idea, anchor: Int, bounds: Int) = Unit

@Suppress("UNUSED_PARAMETER")
private fun noopIdeaClick(it: Idea) = Unit

@Suppress("UNUSED_PARAMETER")
private fun noopMessage(it: String) = Unit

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
    save(canSave, pad, device, scope, field, attachments, mode, onDone, captured, justSaved)
}

private fun SemanticsPropertyReceiver.fieldDescription() {
    contentDescription = "New idea"
}

private fun onFieldChange(field: MutableState<TextFieldValue>, it: TextFieldValue) {
    updateField(field, it)
}

private fun onMicToggled(recording: MutableState<Boolean>, started: Boolean) {
    setRecording(recording, started)
}

private fun removeAttachment(attachments: MutableState<List<Attachment>>, gone: Attachment) {
    // List minus drops only the first equal element; an attachment not in the list leaves it
    // unchanged.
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
    // Only a running dictation is cancelled; with no dictator it is cancelled but never ended
    // there.
    dictationOf(dictation)?.let { d ->
        d.cancel()
        dictator?.endDictation(d)
    }
    // The dictation is cleared even if none was running.
    setDictation(dictation, null)
    // Caret goes to the end of the restored text, so "buy milk" gives TextRange(8). The field is
    // restored even when no dictation was running.
    updateField(field, TextFieldValue(spokenAfterOf(spokenAfter), TextRange(spokenAfterOf(spokenAfter).length)))
}

private fun onAttachmentPicked(
    onMessage: (String) -> Unit,
    attachments: MutableState<List<Attachment>>,
    it: Attachment?,
) {
    // A null pick adds nothing and shows no message from here.
    it?.let { a -> attachInBox(onMessage, attachments, listOf(a)) }
}

private fun onOverlayRecordingToggled(recording: MutableState<Boolean>, started: Boolean) {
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
    a: Attachment?,
) {
    // The recording flag is cleared even when nothing was recorded.
    setRecording(recording, false)
    // A null recording leaves the attachments unchanged. Otherwise every earlier audio item is
    // dropped and the new one is appended last: [image, audio1] plus audio2 gives [image, audio2].
    a?.let { recorded ->
        setAttachments(attachments, attachmentsOf(attachments).filterNot { it.kind == MediaKind.Audio } + recorded)
    }
    // Transcription needs both a recording and notes. It runs in the scope after this returns, so
    // the field and attachments can change before it finishes.
    if (a != null && notes != null) {
        scope.launch { transcribe(notes, a, transcribing, attachments, field) }
    }
}

/* ---- Lazy list item builders ---- */

@Composable
private fun LazyItemScope.searchHeader(shown: List<Idea>) {
    // The trailing count is the number of matches shown.
    SectionTitle("Already in your pad", trailing = shown.size.toString())
}

/**
 * Lazy list keys must be unique, so two shown ideas with the same id would clash.
 */
private fun ideaItemKey(idea: Idea): Any = idea.id

private fun LazyListScope.matchItems(
    shown: List<Idea>,
    actions: IdeaActions,
    query: String,
    state: PadState,
) {
    // This fixed key shares the key space with the idea ids.
    item(key = "h-match") { searchHeader(shown) }
    items(shown, key = ::ideaItemKey) { idea ->
        CardWithActions(actions, idea, query, state)
    }
}

@Composable
private fun LazyItemScope.adItem(ad: AppAd, ads: Ads) {
    AdCard(ad, ads, Modifier.padding(horizontal = 6.dp))
}

@Composable
private fun LazyItemScope.recentCardItem(
    actions: IdeaActions,
    idea: Idea,
    state: PadState,
) {
    CardWithActions(actions, idea, "", state)
}

@Composable
private fun LazyItemScope.recentHeader(pinnedIds: List<*>) {
    // The title is "Recent" only when nothing is pinned.
    SectionTitle(if (pinnedIds.isEmpty()) "Recent" else "Pinned & recent")
}

@Composable
private fun LazyItemScope.noteStripItem(actions: IdeaActions, strip: List<Idea>, state: PadState) {
    NoteStrip(actions, strip, state)
}

@Composable
private fun LazyItemScope.latestHeader(inView: List<*>) {
    // The trailing count is the size of the list passed in.
    SectionTitle("Latest", trailing = inView.size.toString())
}

@Composable
private fun LazyItemScope.adItemSecond(ad: AppAd, ads: Ads) {
    AdCard(ad, ads, Modifier.padding(horizontal = 6.dp))
}
