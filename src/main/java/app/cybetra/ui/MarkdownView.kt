/*
 * Turns Markdown text into a vertical column of styled Compose blocks. MarkdownView parses the
 * text once per key change, optionally drops receipt blocks and rewrites image paths, then hands
 * the list to MarkdownBlocks. BlockView picks a layout for each block type, and receipt cards call
 * back into BlockView for their nested body. Every piece of running text goes through inline,
 * which scans one shared regex left to right and recurses into emphasis and link text. Only link
 * targets that begin with http, https or mailto become clickable annotations, and checkbox taps
 * report the task's source line through onToggleTask.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.Markdown
import coil3.compose.AsyncImage

/**
 * Renders Markdown as documents — not raw source. The grammar is [Markdown]'s; inline styles
 * (emphasis, links, code, strikethrough) come from [inline].
 */
@Composable
fun MarkdownView(
    text: String,
    modifier: Modifier = Modifier,
    onToggleTask: ((Int) -> Unit)? = null,
    receipts: Boolean = true,
    imageUrl: ((String) -> String)? = null,
) {
    // The cache is keyed on whether imageUrl is present, not on the lambda itself. A fresh lambda
    // passed on each recomposition does not cause a reparse, and the resolver captured at the last
    // parse stays in use until text, receipts or that presence changes.
    val blocks = remember(text, receipts, imageUrl != null) {
        // The images flag passed to the parser follows the presence of a resolver. With receipts
        // set to false, only top-level Receipt blocks are filtered out.
        Markdown.parse(text, images = imageUrl != null)
            .filter { receipts || it !is Markdown.Block.Receipt }
            // Resolve image paths through imageUrl before rendering.
            .map { b -> if (imageUrl != null) withImageUrls(b, imageUrl) else b }
    }
    MarkdownBlocks(blocks, modifier, onToggleTask)
}

/**
 * Replaces each Images block with a copy whose urls have gone through resolve. It recurses into
 * Receipt bodies, so images inside receipts, including nested receipts, are resolved too. Every
 * other block type is returned as the same instance.
 */
private fun withImageUrls(b: Markdown.Block, resolve: (String) -> String):
    Markdown.Block = when (b) {
        is Markdown.Block.Images ->
            Markdown.Block.Images(b.urls.map(resolve))
        is Markdown.Block.Receipt ->
            b.copy(body = b.body.map { withImageUrls(it, resolve) })
        else -> b
    }

/** Render pre-parsed blocks. */
@Composable
fun MarkdownBlocks(
    blocks: List<Markdown.Block>,
    modifier: Modifier = Modifier,
    onToggleTask: ((Int) -> Unit)? = null,
) {
    // Each block is separated by a 10dp gap, and onToggleTask is passed through unchanged to every
    // block.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        blocks.forEach { BlockView(it, onToggleTask) }
    }
}

/**
 * Chooses the layout for one block. For headings, levels 1 and 2 get 14dp of top padding and
 * slightly tightened letter spacing. Font size steps 26, 22 and 19sp for levels 1 to 3, then 17sp
 * for level 4 and deeper. The heading semantics let accessibility services navigate between
 * headings.
 */
@Composable
private fun BlockView(block: Markdown.Block, onToggleTask: ((Int) -> Unit)?) {
    val c = PadTheme.colors
    when (block) {
        is Markdown.Block.Heading -> Text(
            text = inline(block.text, c),
            modifier = Modifier
                .padding(top = if (block.level <= 2) 14.dp else 8.dp)
                .semantics { heading() },
            color = c.ink,
            fontSize = when (block.level) { 1 -> 26.sp; 2 -> 22.sp; 3 -> 19.sp; else -> 17.sp },
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (block.level <= 2) (-0.3).sp else 0.sp,
            lineHeight = when (block.level) { 1 -> 32.sp; 2 -> 28.sp; else -> 25.sp },
        )

        is Markdown.Block.Paragraph -> Text(
            text = inline(block.text, c),
            color = c.ink,
            fontSize = 18.sp,
            lineHeight = 27.sp,
        )

        is Markdown.Block.Bullet -> ListLine(depth = block.depth, marker = { Dot() }) {
            Text(inline(block.text, c), color = c.ink, fontSize = 18.sp, lineHeight = 26.sp)
        }

        is Markdown.Block.Numbered -> ListLine(
            depth = block.depth,
            marker = {
                Text("${block.number}.", color = c.muted, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            },
        ) {
            Text(inline(block.text, c), color = c.ink, fontSize = 18.sp, lineHeight = 26.sp)
        }

        is Markdown.Block.Task -> ListLine(
            depth = block.depth,
            marker = { Checkbox(block.done) { onToggleTask?.invoke(block.line) } },
        ) {
            // A finished task is shown muted and struck through, while its checkbox marker reports
            // block.line. When onToggleTask is null, the checkbox can still be tapped but nothing
            // happens.
            Text(
                inline(block.text, c),
                color = if (block.done) c.muted else c.ink,
                fontSize = 18.sp,
                lineHeight = 26.sp,
                textDecoration = if (block.done) TextDecoration.LineThrough else null,
            )
        }

        is Markdown.Block.Quote -> Row(Modifier.fillMaxWidth()) {
            // The accent bar has a fixed height of 26dp, whatever number of lines the quote text
            // wraps to.
            Box(
                modifier = Modifier.width(3.dp).height(26.dp).clip(RoundedCornerShape(2.dp))
                    .background(c.accent),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = inline(block.text, c),
                color = c.muted,
                fontSize = 18.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 27.sp,
            )
        }

        is Markdown.Block.Code -> Text(
            // Monospace; long lines scroll rather than clip.
            text = block.text,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(c.surface)
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
            color = c.ink,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 20.sp,
        )

        is Markdown.Block.Receipt -> ReceiptCard(block, onToggleTask)

        is Markdown.Block.Images -> ImageGallery(block.urls, Modifier.fillMaxWidth())

        // The padding comes before height, so the colored background covers only the inner 1dp
        // line. The whole rule takes up 9dp in total.
        Markdown.Block.Rule -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp)
                .background(c.faint),
        )
    }
}

/** A Markdown image block: its photos one under another, each at full width. */
@Composable
fun ImageGallery(urls: List<String>, modifier: Modifier = Modifier) {
    // Each photo fills the width and uses FillWidth, so its height follows the image's own aspect
    // ratio. All photos share the same content description.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        urls.forEach { url ->
            AsyncImage(
                model = mediaModel(url), contentDescription = "Photo",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}

/** Task, bullet and numbered lines share one shape: a marker column, then the wrapped text. */
@Composable
private fun ListLine(
    depth: Int,
    marker: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Indentation grows by 18dp for each depth level, so a depth of 2 starts 36dp in.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = (depth * 18).dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The marker column has a fixed width of 26dp, which lines up text across bullets, numbers
        // and tasks. The 3dp top padding moves the marker down toward the first text line.
        Box(modifier = Modifier.width(26.dp).padding(top = 3.dp), contentAlignment = Alignment.TopStart) {
            marker()
        }
        // The weight gives the text all the remaining width, so long items wrap beside the marker
        // instead of below it.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
    }
}

@Composable
private fun Dot() {
    // This is a 6dp accent circle, offset inside the marker column so that it sits near the middle
    // of the first line.
    Box(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp).size(6.dp)
            .clip(CircleShape).background(PadTheme.colors.accent),
    )
}

/**
 * Draws a 20dp rounded square that is filled with the accent color and shows a check when done,
 * and is outlined in muted color otherwise. The role and state description tell screen readers
 * what it is. That is why the check icon has no content description of its own.
 */
@Composable
private fun Checkbox(done: Boolean, onClick: () -> Unit) {
    val c = PadTheme.colors
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = Modifier.size(20.dp).clip(shape)
            .background(if (done) c.accent else c.canvas)
            .border(1.5.dp, if (done) c.accent else c.muted, shape)
            .clickable(onClick = onClick)
            .semantics { role = Role.Checkbox; stateDescription = if (done) "Done" else "Not done" },
        contentAlignment = Alignment.Center,
    ) {
        if (done) Icon(
            Icons.Filled.Check, contentDescription = null,
            modifier = Modifier.size(14.dp), tint = c.onAccent,
        )
    }
}

/**
 * A verifiable action record. The card's tone follows its status so the state shows at a glance.
 */
@Composable
private fun ReceiptCard(block: Markdown.Block.Receipt, onToggleTask: ((Int) -> Unit)?) {
    // Status is matched as exact, case-sensitive text. "verified" and "built" share one green,
    // "researched" uses the accent text color, and "failed" and "blocked" use danger. Any other
    // value, including an empty one, uses muted.
    val c = PadTheme.colors
    val tone = when (block.status) {
        "verified" -> Color(0xFF16A34A)
        "built" -> Color(0xFF16A34A)
        "researched" -> c.accentText
        "failed", "blocked" -> c.danger
        else -> c.muted
    }
    // The border reuses the tone at 35% alpha, which tints the card edge without overpowering the
    // status dot.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(c.surface)
            .border(1.dp, tone.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(tone))
            Spacer(Modifier.width(8.dp))
            // The first letter is capitalized, so "failed" shows as "Failed". An empty status
            // stays empty after replaceFirstChar, so ifEmpty shows "Receipt" instead.
            Text(
                text = block.status.replaceFirstChar { it.uppercase() }.ifEmpty { "Receipt" },
                color = tone,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The agent name, with its separator, appears only when it is non-empty.
            if (block.agent.isNotEmpty()) Text(
                text = "  ·  ${block.agent}",
                color = c.muted,
                fontSize = 13.sp,
            )
        }
        // The body renders through BlockView with the same callback, so tasks inside a receipt
        // report their line as well, and nested receipts become cards within the card.
        block.body.forEach { BlockView(it, onToggleTask) }
    }
}

// --- Inline ---------------------------------------------------------------------------------

/**
 * Inline styling — emphasis, links in the accent, code on the surface, and link targets restricted
 * to http(s) and mailto so a document cannot smuggle a `javascript:` or intent URI through the reader.
 */
internal fun inline(text: String, c: PadColors): AnnotatedString = buildAnnotatedString {
    // Everything is written into one builder, so styles and links from nested matches end up in a
    // single AnnotatedString.
    appendInline(text, c)
}

// Compiled once and shared by every inline() call.
private val INLINE = Regex(
    // Bold uses ** or __. Single * / _ runs need a non-word neighbour outside the emphasis,
    // so `snake_case_name` stays literal; marks next to whitespace are literal too.
    "(\\*\\*|__)(.+?)\\1" +
        "|(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])" +
        "|(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])" +
        "|~~(.+?)~~" +
        "|`([^`]+)`" +
        "|\\[([^\\]]+)\\]\\(([^)\\s]+)\\)" +
        "|(https?://[^\\s)]+)",
)

/**
 * The variable at marks the end of the last consumed match. Plain text between matches is copied
 * verbatim, and each match is styled according to whichever content group it filled. Each
 * alternative needs at least one character in its content group, so every match reaches exactly
 * one branch. For "a **b** c", it appends "a ", then a bold "b", sets at to 7, and the tail " c"
 * follows.
 */
private fun AnnotatedString.Builder.appendInline(text: String, c: PadColors) {
    var at = 0
    INLINE.findAll(text).forEach { m ->
        append(text.substring(at, m.range.first))
        val g = m.groupValues
        when {
            // Bold, italic, strikethrough and link text are scanned again, so "**x _y_**" puts
            // italic inside bold.
            g[2].isNotEmpty() -> withStyle(
                SpanStyle(fontWeight = FontWeight.SemiBold),
            ) { appendInline(g[2], c) }
            g[3].isNotEmpty() -> withStyle(
                SpanStyle(fontStyle = FontStyle.Italic),
            ) { appendInline(g[3], c) }
            g[4].isNotEmpty() -> withStyle(
                SpanStyle(fontStyle = FontStyle.Italic),
            ) { appendInline(g[4], c) }
            g[5].isNotEmpty() -> withStyle(
                SpanStyle(textDecoration = TextDecoration.LineThrough),
            ) { appendInline(g[5], c) }
            // Code content is appended without rescanning, so `*x*` keeps its asterisks literal.
            g[6].isNotEmpty() -> withStyle(
                SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 15.sp, background = c.surface),
            ) { append(g[6]) }
            g[7].isNotEmpty() -> link(g[8], c) { appendInline(g[7], c) }
            // A bare URL matches only http or https, so it always passes the check in link and
            // shows its own text.
            g[9].isNotEmpty() -> link(g[9], c) { append(g[9]) }
        }
        // The regex range is inclusive, so the next plain segment starts one past its last index.
        at = m.range.last + 1
    }
    // This appends the tail after the last match, or the whole text when nothing matched.
    append(text.substring(at))
}

/** Only http(s) and mailto get to be links. `javascript:` renders as plain text. */
private fun AnnotatedString.Builder.link(
    url: String,
    c: PadColors,
    content: AnnotatedString.Builder.() -> Unit,
) {
    val safe = url.startsWith("https://") || url.startsWith("http://") || url.startsWith("mailto:")
    if (!safe) return content(this)

    // A passing URL wraps its content in a Url annotation, styled with the accent text color and
    // an underline.
    withLink(
        LinkAnnotation.Url(
            url = url,
            styles = TextLinkStyles(
                SpanStyle(color = c.accentText, textDecoration = TextDecoration.Underline),
            ),
        ),
    ) { content(this) }
}
