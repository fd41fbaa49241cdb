package app.cybetra.core.notes

const val MAX_IDEA_CHARS = 100_000

/** Turn finished segments into notes + summary in one synchronous pass. */
fun notesFromTranscript(
    segments: List<Segment>,
    source: NoteSource,
    startedAt: Long,
    name: String? = null,
): NotesState {
    val maker = NoteMaker()
    for (s in segments) maker.add(s)
    val (notes, summary) = maker.finish()
    return NotesState(
        phase = NotesPhase.Done, source = source, startedAt = startedAt, name = name,
        position = segments.lastOrNull()?.end ?: 0.0, segments = segments,
        notes = notes, summary = summary, hq = true,
    )
}

/** A finished note rendered as Markdown — the file/share artifact. Full =
 *  summary + notes in order + transcript; Summary = the summary outline, with only the
 *  decisions listed as timestamped note lines when the summary has takeaways. The raw
 *  transcript follows the notes (within the size guard). */
fun notesMarkdown(s: NotesState, keep: NotesKeep, dateLabel: String): String = buildString {
    val sum = s.summary
    appendLine("# ${sum?.title ?: "Notes"}")
    appendLine()
    // Without segments the live position gives the length; zero keeps the clock off the meta line.
    val len = s.segments.lastOrNull()?.end ?: s.position
    val meta = listOfNotNull(dateLabel, s.name ?: s.source.short, len.takeIf { it > 0 }?.let { formatClock(it) })
    appendLine("_${meta.joinToString(" · ")}_")
    appendLine()
    if (sum != null && sum.takeaways.isNotEmpty()) {
        appendLine("## In short"); appendLine()
        sum.takeaways.forEach { appendLine("- ${it.text}") }; appendLine()
    }
    if (sum != null && sum.actions.isNotEmpty()) {
        appendLine("## To do"); appendLine()
        sum.actions.forEach { appendLine("- [ ] ${it.text}") }; appendLine()
    }
    // Summary mode narrows to decisions only when takeaways exist; otherwise every note is listed.
    val useSummary = keep == NotesKeep.Summary && sum != null && sum.takeaways.isNotEmpty()
    val body = if (useSummary) s.notes.filter { it.kind == NoteKind.Decision } else s.notes
    if (body.isNotEmpty()) {
        appendLine(if (useSummary) "## Decisions" else "## Notes"); appendLine()
        body.forEach { n ->
            val line = when (n.kind) {
                NoteKind.Action -> "- [ ] ${n.text}"
                NoteKind.Question -> "- **Q:** ${n.text}"
                // Drop a leading "Decided: " so the bold label isn't doubled.
                NoteKind.Decision -> "- **Decided:** ${n.text.removePrefix("Decided: ")}"
                NoteKind.Point -> "- ${n.text}"
            }
            appendLine("$line _(${formatClock(n.at)})_")
        }
        appendLine()
    }
    // In Summary mode with no notes, fall back to the plain transcript text so the
    // artifact holds more than the header lines.
    if (s.notes.isEmpty() && s.segments.isNotEmpty() && keep == NotesKeep.Summary) {
        appendLine(toText(s.segments)); appendLine()
    }
    if (keep == NotesKeep.Full && s.segments.isNotEmpty()) {
        val header = "## Transcript\n\n"
        // Room left under the size cap after what is already written, keeping 80 chars of slack
        // for the truncation notice.
        val budget = MAX_IDEA_CHARS - length - header.length - 80
        // With 200 chars or fewer to spare, the transcript and its header are dropped rather than
        // shown as a stub.
        if (budget > 200) {
            val t = toText(s.segments)
            append(header)
            // Cut at the last space within budget so no word is split, then flag the cut.
            append(if (t.length <= budget) t
                   else t.take(budget).substringBeforeLast(' ') + " … _(the rest is in the recording)_")
            appendLine()
        }
    }
}.trimEnd() + "\n"
