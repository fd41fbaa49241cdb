package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.notes.NoteSession
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesChoices
import app.cybetra.core.notes.NotesKeep
import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.NotesState
import app.cybetra.core.notes.formatClock
import app.cybetra.platform.PlatformBackHandler
import app.cybetra.platform.dateLabel
import kotlinx.coroutines.launch

/** Notes: the start pane until a session is open, then the session's pane. */
@Composable
fun NotesScreen(notes: Notes, pad: Pad, onBack: () -> Unit, onOpenIdea: (Idea) -> Unit) {
    val session by notes.session.collectAsState()
    PlatformBackHandler(true, onBack)
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(NotesChoices.TITLE, onBack)
        Column(Modifier.widthIn(max = 560.dp).padding(horizontal = 20.dp)) {
            val s = session
            if (s == null) StartPane(notes, pad, onOpenIdea) else SessionPane(notes, pad, s, onOpenIdea)
        }
    }
}

/** The sources to start from, the keep choice, and a session a previous run left behind. */
@Composable
private fun StartPane(notes: Notes, pad: Pad, onOpenIdea: (Idea) -> Unit) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    val keep by notes.keep.collectAsState()
    var recovered by remember { mutableStateOf(notes.recovered()) }
    var pickError by remember { mutableStateOf<String?>(null) }
    val sources = remember(notes) { notes.offered }
    val ready = remember(notes) { NotesChoices.preselected(sources, notes.lastSource) }
    val content = remember(notes, sources, ready) { StartPaneItemContent(sources, ready, notes) { pickError = it } }

    // One list for the whole pane, so it scrolls when the window is short.
    LazyColumn {
        recovered?.let { saved ->
            item {
                Column(
                    Modifier.padding(vertical = 8.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(c.accentSoft).padding(14.dp),
                ) {
                    Text("Notes from ${dateLabel(saved.startedAt)} weren't saved", color = c.ink, fontWeight = FontWeight.Medium)
                    Text("${saved.notes.size} notes · ${formatClock(saved.position)}", color = c.muted, fontSize = 13.sp)
                    Row {
                        TextButton(onClick = { scope.launch { StartPaneSave(notes, pad, saved) { recovered = null; onOpenIdea(it) }.invoke() } }) {
                            Text("Save as an idea", color = c.accentText)
                        }
                        TextButton(onClick = { notes.forgetRecovered(); recovered = null }) { Text("Forget", color = c.muted) }
                    }
                }
            }
        }
        item {
            Text(NotesChoices.ASK, color = c.ink, fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp))
            Text(NotesChoices.ASK_HINT, color = c.muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp))
            pickError?.let { Text(it, color = c.danger, fontSize = 14.sp) }
        }
        items(
            sources.size,
            key = StartPaneItemKey({ it.name }, sources),
            contentType = StartPaneItemContentType(StartPaneDefaultContentType, sources),
        ) { content(this, it) }
        item {
            Text("Keep", color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp))
            val setKeep = remember(notes) { StartPaneKeep(notes) }
            Row { NotesKeep.entries.forEach { k -> Chip(k.label, keep == k) { setKeep(k) } } }
            Text(keep.hint, color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 16.dp))
        }
    }
}

/** The open session: where it is, its notes so far, and stop, save or discard. */
@Composable
private fun SessionPane(notes: Notes, pad: Pad, session: NoteSession, onOpenIdea: (Idea) -> Unit) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    val sState = session.state.collectAsState()
    val state = sState.value
    val saving = remember(session) { mutableStateOf(false) }
    val download = state.download
    Text(
        when (state.phase) {
            NotesPhase.Starting -> "Starting…"
            NotesPhase.Listening -> "Taking notes · ${formatClock(state.position)}"
            NotesPhase.Reading -> "Reading ${state.name ?: "the recording"} · ${formatClock(state.position)}" +
                (state.duration?.let { " of ${formatClock(it)}" } ?: "")
            NotesPhase.Finishing -> "Finishing…"
            NotesPhase.Done -> "Your notes are ready to keep"
            NotesPhase.Error -> "Note taking stopped"
        },
        color = c.ink, fontSize = 18.sp, modifier = Modifier.padding(vertical = 8.dp),
    )
    if (download != null) Text("Getting the speech model · ${download.first * 100 / download.second}%", color = c.muted, fontSize = 14.sp)
    state.error?.takeIf { it.isNotEmpty() }?.let { Text(it, color = c.danger, fontSize = 14.sp) }
    Row {
        if (state.working && state.phase != NotesPhase.Finishing) {
            val stop = remember(session) { SessionPaneStop(session) }
            TextButton(onClick = stop) { Text("Stop", color = c.accentText) }
        }
        if (state.phase == NotesPhase.Done) TextButton(
            enabled = !saving.value,
            onClick = {
                saving.value = true
                scope.launch { SessionPaneSave(notes, pad, onOpenIdea, sState, saving).invoke() }
            },
        ) { Text("Save as an idea", color = c.accentText) }
        if (!state.working) TextButton(onClick = notes::discard) { Text("Discard", color = c.muted) }
    }
    LazyColumn {
        items(state.notes.size) { i ->
            val n = state.notes[i]
            Text("${formatClock(n.at)}  ${n.text}", color = c.ink, fontSize = 15.sp, modifier = Modifier.padding(vertical = 4.dp))
        }
        if (state.draft.isNotEmpty()) item { Text(state.draft, color = c.muted, fontSize = 15.sp) }
    }
}

/** One way to take notes, as a tappable row; the emphasized one is the one to start from. */
@Composable
private fun Situation(icon: ImageVector, name: String, blurb: String, emphasized: Boolean, onClick: () -> Unit) {
    val c = PadTheme.colors
    Row(
        Modifier.padding(vertical = 4.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (emphasized) c.accentSoft else c.surface)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = if (emphasized) c.accent else c.muted, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(name, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(blurb, color = c.muted, fontSize = 13.sp)
        }
    }
}

private fun iconFor(source: NoteSource): ImageVector = when (source) {
    NoteSource.Call -> Icons.Outlined.Call
    NoteSource.Screen -> Icons.Outlined.Computer
    NoteSource.Room -> micIcon
    NoteSource.File -> Icons.Outlined.AudioFile
}

/**
 * Renders one row per source, emphasizing the one equal to ready.
 */
public class StartPaneItemContent(
    private val items: List<NoteSource>,
    private val ready: NoteSource,
    private val notes: Notes,
    private val onPickError: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        // The click handler is remembered per source and notes, so it is rebuilt only when either
        // changes.
        Situation(
            icon = iconFor(s),
            name = s.label,
            blurb = s.hint,
            emphasized = s == ready,
            onClick = remember(s, notes) {
                {
                    // A file source opens the recording picker instead of starting a live session.
                    if (s == NoteSource.File) {
                        notes.pickRecording { _, error -> error?.let(onPickError) }
                    } else {
                        notes.start(s)
                    }
                }
            },
        )
    }
}

/** Maps an item index to the key of the item at that index. */
class StartPaneItemKey(
    private val key: (NoteSource) -> Any,
    private val items: List<NoteSource>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, and keys must not repeat in lazy lists.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/** Maps an item index to the content type of the item at that index. */
class StartPaneItemContentType(
    private val contentType: (NoteSource) -> Any?,
    private val items: List<NoteSource>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Default content type for every item: none. */
object StartPaneDefaultContentType : (NoteSource) -> Any? {
    /**
     * Null is a valid type, so all items count as compatible for reuse.
     */
    override fun invoke(source: NoteSource): Any? = null
}

/** Forwards the chosen keep setting to [Notes.setKeep]. */
internal class StartPaneKeep(
    private val notes: Notes,
) : (NotesKeep) -> Unit {
    /**
     * As a function type, this can be passed directly as a change callback.
     */
    override fun invoke(keep: NotesKeep) = notes.setKeep(keep)
}

/**
 * Saves a recovered session, labelled with the date it started, and reports the saved idea,
 * if any.
 */
internal class StartPaneSave(
    private val notes: Notes,
    private val pad: Pad,
    private val saved: NotesState,
    private val onSaved: (Idea) -> Unit,
) {
    suspend operator fun invoke() {
        // The label comes from the recovered state's start time; a null result skips onSaved.
        notes.saveRecovered(pad, saved, dateLabel(saved.startedAt))?.let(onSaved)
    }
}

/**
 * Saves the session through [Notes.save], labelled with the date it started, then clears the
 * saving flag and reports the saved idea, if any.
 */
internal class SessionPaneSave(
    private val notes: Notes,
    private val pad: Pad,
    private val onSaved: (Idea) -> Unit,
    private val sState: State<NotesState>,
    private val saving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The start time is read when the save runs, so the label reflects the current state.
        val label = dateLabel(sState.value.startedAt)
        val idea = notes.save(pad, label)
        saving.value = false
        // A null result means nothing was saved, so onSaved is skipped.
        idea?.let(onSaved)
    }
}

/** Stops the running session. */
internal class SessionPaneStop(
    private val session: NoteSession,
) : () -> Unit {
    /**
     * Delegates to NoteSession.stop, so this object can serve as a plain callback.
     */
    override fun invoke() = session.stop()
}
