package app.cybetra.core.notes

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class NoteMaker {

    private var pending = mutableListOf<Sentence>()

    // Unfinished trailing text and the time it started at.
    private var carry: Pair<String, Double>? = null
    private var count = 0

    private var chunks = 0

    private val tf = mutableMapOf<String, Int>()
    private val surface = mutableMapOf<String, MutableMap<String, Int>>()
    private val pairs = mutableMapOf<String, Int>()

    private val points = mutableListOf<Candidate>()

    private val kept = mutableListOf<Note>()
    private val keptStems = mutableListOf<List<String>>()

    private var fresh = mutableListOf<Note>()

    fun add(segment: Segment) {
        val input = carry
        val text = if (input == null) segment.text else "${input.first} ${segment.text}"
        val start = input?.second ?: segment.start
        val (sentences, rest) = splitSentences(text.trim())
        for ((index, s) in sentences.withIndex()) {

            // Only the first sentence keeps the start time carried over from earlier text. Later
            // sentences in this segment start at the segment's own start.
            pending.add(Sentence(s, if (index == 0) start else segment.start, segment.end))
            chunkIfReady(force = false)
        }
        // If no sentence ended, the leftover keeps its older start time. Otherwise it starts with
        // this segment.
        carry = if (rest.isEmpty()) null else rest to (if (sentences.isEmpty()) start else segment.start)
    }

    fun take(): List<Note> {
        val out = fresh
        fresh = mutableListOf()
        return out
    }

    fun finish(): Pair<List<Note>, NotesSummary> {
        // Leftover text becomes a sentence whose start and end are the same time.
        carry?.let { (text, at) -> pending.add(Sentence(text, at, at)) }
        carry = null
        chunkIfReady(force = true)
        return take() to summary()
    }

    private fun chunkIfReady(force: Boolean) {
        if (pending.isEmpty()) return
        val span = pending.last().end - pending.first().at
        // The first chunk closes once three or more sentences span 20 or more, and later chunks
        // need 40. Twelve pending sentences close a chunk regardless of span.
        val threshold = if (chunks > 0) 40.0 else 20.0
        val ready = force || pending.size >= 12 || (pending.size >= 3 && span >= threshold)
        if (!ready) return
        // The batch is detached from pending before chunking, so new sentences go into a fresh
        // list.
        val batch = pending
        pending = mutableListOf()
        chunks += 1
        chunk(batch)
    }

    // Counts stems, their written forms and adjacent stem pairs for scoring and the title.
    private fun learn(text: String) {
        val raw = rawWords(text)
        val lower = raw.map { it.lowercase() }
        for (i in lower.indices) {
            val w = lower[i]
            if (!isContent(w)) continue
            val s = stem(w)
            tf[s] = (tf[s] ?: 0) + 1
            val forms = surface.getOrPut(s) { mutableMapOf() }
            forms[raw[i]] = (forms[raw[i]] ?: 0) + 1
            val prev = lower.getOrNull(i - 1)
            if (prev != null && isContent(prev) && !TITLE_SKIP.containsMatchIn(prev) && !TITLE_SKIP.containsMatchIn(w)) {
                val pair = "${stem(prev)} $s"
                pairs[pair] = (pairs[pair] ?: 0) + 1
            }
        }
    }

    // Sum of log-frequencies of distinct stems, damped by length.
    private val weight = { stems: List<String> ->
        stems.toSet().fold(0.0) { acc, s -> acc + log2(1.0 + (tf[s] ?: 0)) } / sqrt(stems.size + 1.0)
    }

    /**
     * For example, stems [a, a, b] with tf a=3 and b=1 give (log2 4 + log2 2) / sqrt 4 = 1.5, plus
     * the bonus.
     */
    private fun score(candidate: Candidate): Double = weight(candidate.stems) + candidate.bonus

    private fun chunk(sentences: List<Sentence>) {
        // All sentences in the batch are counted before any scoring, so the scores already include
        // this chunk's frequencies.
        sentences.forEach { learn(it.text) }

        val candidates = mutableListOf<Candidate>()
        sentences.forEach { s ->
            val note = classify(s.text) ?: return@forEach
            val (kind, text) = note
            val final = if (kind == NoteKind.Point) condense(text, weight) else text
            candidates.add(
                Candidate(
                    index = count++,
                    kind = kind,
                    text = final,
                    at = s.at,
                    stems = contentWords(final).map { stem(it) },
                    bonus = bonusFor(final),
                ),
            )
        }

        val byScore = compareByDescending<Candidate> { score(it) }.thenBy { it.index }

        val chosen = LinkedHashSet<Candidate>()
        // Every action and decision is chosen, but only the highest-scoring question.
        candidates.filter { it.kind == NoteKind.Action || it.kind == NoteKind.Decision }.forEach { chosen.add(it) }
        val question = candidates.filter { it.kind == NoteKind.Question }.sortedWith(byScore).firstOrNull()
        if (question != null) chosen.add(question)
        val pointCandidates = candidates.filter { it.kind == NoteKind.Point }.sortedWith(byScore)
        // Room for points is the sentence count divided by 2.5, rounded and clamped to 1..4. For
        // example, 5 sentences give 2 points, 12 give 4 and 1 gives 1.
        val room = max(1, min(4, (sentences.size / 2.5).roundToInt()))
        // Points below 60% of the best point score are dropped. The best point always passes.
        val bar = if (pointCandidates.isNotEmpty()) score(pointCandidates[0]) * 0.6 else 0.0
        for (point in pointCandidates.take(room)) {
            if (score(point) >= bar) chosen.add(point)
        }

        // Skip candidates too similar to recent notes or to ones already accepted in this chunk.
        val accepted = mutableListOf<Candidate>()
        val recent = keptStems.takeLast(30)
        val kindPriority = compareBy<Candidate> { priority(it.kind) }.thenBy { it.index }
        // Lower priority() values are checked first, so they win over later near-duplicates.
        for (c in chosen.sortedWith(kindPriority)) {
            val duplicate = (recent + accepted.map { it.stems }).any { prev -> jaccard(prev, c.stems) >= 0.6 }
            if (!duplicate) accepted.add(c)
        }
        for (c in accepted.sortedBy { it.index }) {
            val note = Note(c.kind, c.text, c.at)
            kept.add(note)
            keptStems.add(c.stems)
            fresh.add(note)
            if (c.kind == NoteKind.Point) points.add(c)
        }
    }

    private fun summary(): NotesSummary {
        val ranked = points.sortedWith(compareByDescending<Candidate> { score(it) }.thenBy { it.index })
        // Takeaways need at least 14 kept notes. They are the top three points, put back in order
        // of appearance.
        val takeaways = if (kept.size >= 14) {
            ranked.take(3).sortedBy { it.index }.map { Note(it.kind, it.text, it.at) }
        } else emptyList()
        val actions = kept.filter { it.kind == NoteKind.Action }
        return NotesSummary(title(), takeaways, if (kept.size >= 14 && actions.size >= 2) actions else emptyList())
    }

    private fun title(): String {
        val lexical = compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }
        // A pair must occur at least twice. Ties go to the alphabetically first pair.
        val top = pairs.entries.filter { it.value >= 2 }.sortedWith(lexical).firstOrNull()
        val topStems = top?.key?.split(" ") ?: emptyList()

        val singles = tf.entries.filter { it.value >= 3 && !TITLE_SKIP.containsMatchIn(it.key) && !topStems.contains(it.key) }
            .sortedWith(lexical)

        val parts = mutableListOf<String>()
        if (top != null) parts.add(topStems.joinToString(" ") { surfaceForm(it, lexical) })
        // A title has at most two parts: the top pair plus one single, or two singles.
        for (entry in singles) {
            if (parts.size >= 2) break
            parts.add(surfaceForm(entry.key, lexical))
        }
        if (parts.isEmpty()) return "Notes"
        val joined = parts.joinToString(" & ")
        return joined.replaceFirstChar { it.uppercaseChar() }
    }

    // Most frequent written form of a stem.
    private fun surfaceForm(stem: String, lexical: Comparator<Map.Entry<String, Int>>): String {
        val forms = surface[stem] ?: return stem
        return forms.entries.sortedWith(lexical).firstOrNull()?.key ?: stem
    }
}
