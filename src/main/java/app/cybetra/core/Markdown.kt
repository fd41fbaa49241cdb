/*
 * Parses the pad's Markdown line by line into Block values and strips it to plain text for
 * headlines and snippets. parse hands every line to blocks, which walks them once and gathers
 * paragraph and quote lines in buffers that flush into one block when another kind of line starts.
 * Receipt bodies recurse with their starting offset, so Task.line always indexes the whole text.
 * toggleTask relies on that index and on the same TASK regex, so the two must change together.
 * plainLines reuses FENCE, RULE and MARKER to drop structure before plainInline removes inline
 * marks.
 */
package app.cybetra.core

/**
 * The pad's Markdown: a line-based grammar read into [Block]s for rendering, plus the plain-text
 * views used for headlines and snippets. A fence whose info string starts with `receipt`
 * (```` ```receipt built codex ````) is an agent's receipt: status, agent, then a Markdown body.
 */
object Markdown {
    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block
        data class Bullet(val depth: Int, val text: String) : Block
        data class Numbered(val depth: Int, val number: Int, val text: String) : Block
        /** [line] is the task's line in the whole text, for [toggleTask]. */
        data class Task(val depth: Int, val done: Boolean, val text: String, val line: Int) : Block
        data class Quote(val text: String) : Block
        data class Code(val lang: String?, val text: String) : Block
        data class Receipt(val status: String, val agent: String, val body: List<Block>) : Block
        data class Images(val urls: List<String>) : Block
        data object Rule : Block
    }

    /** One piece of agent work: its receipt's status and agent, a display label, and the report. */
    data class Work(
        val status: String,
        val agent: String,
        val label: String,
        val title: String,
        val summary: String,
        val blocks: List<Block>,
    )

    /**
     * Group 1 is the run of three or more backticks or tildes that a closing line must start with;
     * group 2 is the info string.
     */
    private val FENCE = Regex("^(```+|~~~+)(.*)$")
    /**
     * The backreference requires one repeated character, so "- - -" is a rule and "-*-" is not.
     */
    private val RULE = Regex("^([-*_])(\\s*\\1){2,}$")
    /**
     * The lazy text and the optional closing hashes make "## Title ##" a level 2 heading with text
     * "Title".
     */
    private val HEADING = Regex("^(#{1,6})\\s+(.*?)(\\s+#+)?$")
    /**
     * Every task line also matches BULLET, so blocks tests this first.
     */
    private val TASK = Regex("^(\\s*)[-*+]\\s+\\[([ xX])]\\s+(.*)$")
    private val BULLET = Regex("^(\\s*)[-*+]\\s+(.*)$")
    /**
     * At most nine digits, so toInt below cannot overflow.
     */
    private val NUMBERED = Regex("^(\\s*)(\\d{1,9})[.)]\\s+(.*)$")
    private val QUOTE = Regex("^\\s*>\\s?(.*)$")
    private val IMAGE = Regex("!\\[[^]]*]\\(([^)\\s]+)\\)")
    /**
     * Accepts a line made only of images, such as "![a](x.png) ![](y.png)"; IMAGE then extracts
     * each URL.
     */
    private val IMAGE_LINE = Regex("^(\\s*!\\[[^]]*]\\([^)\\s]+\\))+\\s*$")
    /**
     * Removes stacked markers, so "> - [x] done" becomes "done".
     */
    private val MARKER = Regex("^(?:(?:#{1,6}|[-*+](?:\\s+\\[[ xX]])?|\\d{1,9}[.)])\\s+|>\\s*)+")

    /**
     * The blocks of [text]. With [images], lines made only of `![](url)` become [Block.Images]
     * (consecutive ones share one gallery); without, they stay paragraph text.
     */
    fun parse(text: String, images: Boolean): List<Block> = blocks(text.lines(), 0, images)

    private fun blocks(lines: List<String>, first: Int, images: Boolean): List<Block> {
        val out = mutableListOf<Block>()
        val para = mutableListOf<String>()
        val quote = mutableListOf<String>()
        /**
         * Each branch flushes the other buffer before adding to its own, so at most one of them
         * holds lines here.
         */
        fun flush() {
            if (para.isNotEmpty()) out += Block.Paragraph(para.joinToString("\n")).also { para.clear() }
            if (quote.isNotEmpty()) out += Block.Quote(quote.joinToString("\n")).also { quote.clear() }
        }
        // Tabs count as four spaces of indent; every two spaces are one level of depth.
        fun depth(indent: String) = indent.replace("\t", "    ").length / 2
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val t = line.trim()
            val fence = FENCE.matchEntire(t)
            if (fence != null) {
                flush()
                // An unclosed fence runs to the end of the text.
                val end = (i + 1 until lines.size).firstOrNull { lines[it].trim().startsWith(fence.groupValues[1]) } ?: lines.size
                val body = lines.subList(i + 1, end)
                // A blank info string splits to a single empty word, so info[0] always exists and
                // gives a null lang.
                val info = fence.groupValues[2].trim().split(Regex("\\s+"))
                // "receipt built codex helper" gives status "built" and agent "codex helper".
                out += if (info[0] == "receipt") {
                    // first + i + 1 is the body's first line within the whole text, so tasks
                    // inside a receipt keep numbers that toggleTask can use.
                    Block.Receipt(info.getOrElse(1) { "" }, info.drop(2).joinToString(" "), blocks(body, first + i + 1, images))
                } else {
                    Block.Code(info[0].ifEmpty { null }, body.joinToString("\n"))
                }
                i = end + 1
                continue
            }
            val quoted = QUOTE.matchEntire(line)
            // Any line that is not a quote, blank lines included, closes a pending quote.
            if (quoted == null && quote.isNotEmpty()) flush()
            when {
                quoted != null -> { if (para.isNotEmpty()) flush(); quote += quoted.groupValues[1] }
                t.isEmpty() -> flush()
                RULE.matches(t) -> { flush(); out += Block.Rule }
                // A blank line adds nothing to out, so image lines separated only by blanks still
                // merge into one gallery.
                images && IMAGE_LINE.matches(t) -> {
                    flush()
                    val urls = IMAGE.findAll(t).map { it.groupValues[1] }.toList()
                    val last = out.lastOrNull()
                    if (last is Block.Images) out[out.lastIndex] = Block.Images(last.urls + urls) else out += Block.Images(urls)
                }
                else -> {
                    // List patterns match the untrimmed line because their indent sets depth;
                    // headings match the trimmed text.
                    val block = HEADING.matchEntire(t)?.let { Block.Heading(it.groupValues[1].length, it.groupValues[2]) }
                        ?: TASK.matchEntire(line)?.let {
                            Block.Task(depth(it.groupValues[1]), it.groupValues[2] != " ", it.groupValues[3].trim(), first + i)
                        }
                        ?: BULLET.matchEntire(line)?.let { Block.Bullet(depth(it.groupValues[1]), it.groupValues[2].trim()) }
                        ?: NUMBERED.matchEntire(line)?.let {
                            Block.Numbered(depth(it.groupValues[1]), it.groupValues[2].toInt(), it.groupValues[3].trim())
                        }
                    // Unmatched lines are stored trimmed, so paragraph lines lose their indent
                    // when joined.
                    if (block == null) para += t else { flush(); out += block }
                }
            }
            i++
        }
        flush()
        return out
    }

    /** [text] with the task on [line] ticked or unticked; any other line leaves it unchanged. */
    fun toggleTask(text: String, line: Int): String {
        // Splitting with lines() and rejoining with "\n" turns any "\r\n" endings into "\n".
        val lines = text.lines().toMutableList()
        val m = lines.getOrNull(line)?.let { TASK.matchEntire(it) } ?: return text
        // Group 2 is the single box character, so "- [ ] a" becomes "- [x] a", and both "x" and
        // "X" go back to a space.
        val box = m.groups[2]!!.range
        lines[line] = lines[line].replaceRange(box, if (m.groupValues[2] == " ") "x" else " ")
        return lines.joinToString("\n")
    }

    /** [body] followed by an image line for each of [urls], as a reply carries its pictures. */
    fun withImages(body: String, urls: List<String>): String =
        if (urls.isEmpty()) body
        else listOf(body.trim(), urls.joinToString("\n") { "![]($it)" }).filter { it.isNotEmpty() }.joinToString("\n\n")

    /** [text] without inline markup: emphasis, strikethrough and code marks go, links and images keep their text. */
    fun plainInline(text: String): String = text
        .replace(Regex("!?\\[([^]]*)]\\([^)\\s]*\\)"), "$1")
        .replace(Regex("(\\*\\*|__|~~|`)(.+?)\\1"), "$2")
        .replace(Regex("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])"), "$1")
        .replace(Regex("(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])"), "$1")

    /** The non-blank lines of [text] as plain text: block markers, fences and rules dropped. */
    fun plainLines(text: String): List<String> = text.lines().mapNotNull { line ->
        val t = line.trim()
        // Lines inside a fence are kept as text; only the fence lines themselves and rules drop
        // out.
        if (FENCE.matches(t) || RULE.matches(t)) null else plainInline(MARKER.replace(t, "")).trim().ifEmpty { null }
    }
}
