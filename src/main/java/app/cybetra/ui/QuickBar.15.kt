package app.cybetra.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import app.cybetra.core.Ads
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.Pictures
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.Dictator
import app.cybetra.core.notes.Notes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun QuickBarHeaderContent(
    mode: Mode,
    state: PadState,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    captureOnly: Boolean,
) {
    // With no session the header gets an empty email.
    Header(mode, state.session?.email ?: "", onSearch, onSettings, !captureOnly)
}

private fun quickBarAttachInBox(
    onMessage: (String) -> Unit,
    attachments: MutableState<List<Attachment>>,
    added: List<Attachment>,
) {
    val merged = Pictures.add(attachments.value, added)
    // Some added picture did not make it into the merged list: the limit was hit.
    if (added.any { new -> merged.none { it.path == new.path } }) {
        onMessage("That's 15 pictures, the most one idea holds. Capture them first.")
    }
    // The merged list is stored even when some pictures were refused, so the ones that fit are
    // kept.
    attachments.value = merged
}

private fun quickBarDictate(
    dictator: Dictator?,
    field: MutableState<TextFieldValue>,
    spokenAfter: MutableState<String>,
    dictation: MutableState<Dictation?>,
) {
    // Without a dictator the call does nothing and the field is untouched.
    val d = dictator ?: return
    // Remember the text typed before dictation starts.
    spokenAfter.value = field.value.text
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
    // When saving isn't allowed, nothing is cleared, ticked or captured.
    if (!canSave) return
    val text = field.value.text
    val images = attachments.value
    // Text and pictures are copied out before the field and box are cleared, so the coroutine
    // captures what was typed even though the UI resets at once.
    field.value = TextFieldValue("")
    attachments.value = emptyList()
    pad.saveDraft("")
    device.tick()
    scope.launch {
        pad.capture(text, images)
        captured.intValue++
        justSaved.value = true
        // In Quick mode onDone runs 450 ms after capture, and justSaved turns off 1400 ms later
        // (1850 ms in all). Other modes wait only the 1400 ms.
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
    QuickBar(
        pad, state, mode, focusSignal, onOpen, onSearch, onSettings, onDone,
        captureOnly, ads, onPinAt, onDeleted, onMessage, autoFocus,
        notes, onNotes, prefill, dictator,
    )
}

@Composable
private fun LoadingPadUpdate(offline: Boolean) {
    LoadingPad(offline)
}

@Composable
private fun EmptyPadUpdate() {
    EmptyPad()
}

@Composable
private fun WithActionsUpdate(
    actions: IdeaActions, idea: Idea,
    content: @Composable (() -> Unit, Modifier) -> Unit,
) {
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
    // Ideas still pending or held only locally are drawn highlighted.
    val highlighted = idea.id in state.pendingIds || idea.isLocal
    // The click lambda is remembered per actions and idea, so it keeps its identity across
    // recompositions until either changes.
    IdeaCard(idea, query, highlighted, remember(actions, idea) { { actions.onOpen(idea) } }, onLong, drag)
}

@Composable
private fun CardWithActionsUpdate(
    actions: IdeaActions, idea: Idea, query: String, state: PadState,
    modifier: Modifier,
) {
    CardWithActions(actions, idea, query, state, modifier)
}

private fun noteStripKey(it: Idea): String = "n-${it.id}"
