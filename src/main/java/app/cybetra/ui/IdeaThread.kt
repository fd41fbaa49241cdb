package app.cybetra.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.Markdown
import app.cybetra.core.Pad
import app.cybetra.core.ThreadMessage
import app.cybetra.core.ThreadView
import app.cybetra.core.relativeTime
import app.cybetra.platform.nowMillis
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The idea's thread with its agents: its status, the work they recorded, the messages and a
 * reply box. Marks itself on screen while shown, and reloads when a reply for this idea arrives.
 */
@Composable
fun IdeaThread(pad: Pad, idea: Idea, scroll: ScrollState) {
    val c = PadTheme.colors
    val device = LocalDevice.current
    val scope = rememberCoroutineScope()
    val reload = remember(idea.id) { mutableIntStateOf(0) }
    var view by remember(idea.id) { mutableStateOf<ThreadView?>(null) }
    var text by remember(idea.id) { mutableStateOf("") }
    var images by remember(idea.id) { mutableStateOf(listOf<Attachment>()) }
    var sending by remember { mutableStateOf(false) }
    DisposableEffect(idea.id) { pad.threadOnScreen = idea.id; ClearThreadOnDispose(pad, idea.id) }
    LaunchedEffect(idea.id) { pad.replyArrived.collect(ReloadOnIdeaMatch<String>(idea.id, reload)) }
    LaunchedEffect(idea.id, reload.intValue) {
        view = pad.thread(idea.id) ?: return@LaunchedEffect
        withFrameNanos { }   // one frame, so the new messages are laid out before scrolling to them
        scrollTo(scroll, scroll.maxValue)
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(view?.label ?: "Thread", Modifier.weight(1f), color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Pad.STATUSES.forEach { s ->
                Chip(s.replace('_', ' ').replaceFirstChar { it.uppercase() }, idea.status == s) { scope.launch { updateStatus(pad, idea, s) } }
            }
        }
        val messages = view?.messages.orEmpty()
        val work = remember(messages) { workOf(messages) }
        if (work.isNotEmpty()) AgentWork(work)
        messages.forEach { ThreadBubble(pad, it) }
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(c.surface).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                if (text.isEmpty()) Text(if (images.isEmpty()) "Reply" else "Reply · ${images.size} photos", color = c.muted)
                BasicTextField(text, { text = it }, Modifier.fillMaxWidth().semantics { contentDescription = "Reply" },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.ink), cursorBrush = SolidColor(c.accent))
            }
            IconButton(onClick = { device.pickImages { images = images + it } }) { Icon(Icons.Filled.Image, "Add photos", tint = c.ink) }
            IconButton(enabled = !sending && (text.isNotBlank() || images.isNotEmpty()), onClick = {
                sending = true
                scope.launch {
                    // Kept on failure, so nothing typed is lost.
                    if (pad.reply(idea.id, text, images)) { text = ""; images = emptyList(); reload.intValue++ }
                    sending = false
                }
            }) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = c.accentText) }
        }
    }
}

/** One message: the user's on the right, an agent's on the left under its avatar and name. */
@Composable
private fun ThreadBubble(pad: Pad, m: ThreadMessage) {
    val c = PadTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.fromUser) Arrangement.End else Arrangement.Start) {
        if (!m.fromUser) { AgentAvatar(m.agent); Spacer(Modifier.width(8.dp)) }
        Column(Modifier.widthIn(max = 520.dp).clip(RoundedCornerShape(18.dp))
            .background(if (m.fromUser) c.accent.copy(alpha = 0.16f) else c.surface).padding(horizontal = 14.dp, vertical = 10.dp)) {
            if (!m.fromUser) Text(m.agent.ifBlank { "Agent" }, color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            MarkdownView(m.body, receipts = false, imageUrl = pad::absoluteUrl)
            Text(relativeTime(m.createdAt, nowMillis()), color = c.muted, fontSize = 11.sp)
        }
    }
}

/** The agent work in [messages], newest first: their receipt blocks, and messages sent as a receipt. */
private fun workOf(messages: List<ThreadMessage>): List<Markdown.Work> = messages.flatMap { m ->
    val blocks = Markdown.parse(m.body, images = false)
    m.receipt?.let { listOf(Markdown.Block.Receipt(it, m.agent, blocks)) } ?: blocks.filterIsInstance<Markdown.Block.Receipt>()
}.map { r ->
    fun text(b: Markdown.Block?) = Markdown.plainInline((b as? Markdown.Block.Heading)?.text ?: (b as? Markdown.Block.Paragraph)?.text ?: "")
    Markdown.Work(r.status, r.agent, r.status.replaceFirstChar { it.uppercase() }.ifEmpty { "Receipt" }, text(r.body.firstOrNull()), text(r.body.getOrNull(1)), r.body)
}.reversed()

/**
 * Clear the pad's on-screen thread mark. Only clears our own id,
 * so a newer thread's screen that's already taken it over is left untouched.
 */
private class ClearThreadOnDispose(
    private val pad: Pad,
    private val ideaId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Comparing first keeps an older screen's dispose, which may run after a newer screen's
        // setup, from erasing it.
        if (pad.threadOnScreen == ideaId) pad.threadOnScreen = null
    }
}

/** Bump `reload` only if the emitted value is this thread's own idea id. */
private class ReloadOnIdeaMatch<T>(
    private val ideaId: String,
    private val reload: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Emissions for other ideas are ignored, so their updates never bump the reload count.
        if (value == ideaId) {
            reload.intValue = reload.intValue + 1
        }
    }
}

/** Animates [scroll] to [target] with the default animation spec. */
private suspend fun scrollTo(scroll: ScrollState, target: Int) {
    // Suspends until the animation ends; cancelling the caller stops the scroll partway.
    scroll.animateScrollTo(target)
}

/** Sets the status of [idea] to [next]. */
private suspend fun updateStatus(pad: Pad, idea: Idea, next: String) {
    // Only the idea's id reaches the pad; other fields are unused.
    pad.setStatus(idea.id, next)
}
