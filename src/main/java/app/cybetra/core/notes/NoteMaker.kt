/*
 * Turns a stream of timed transcript segments into typed notes (actions, decisions, questions and
 * points) and a closing summary with a title, takeaways and a to-do list. Each segment passed to
 * add is joined to any unfinished text carried from the last one and split into sentences. Those
 * sentences gather in pending until a chunk is ready; chunk then updates the word counts,
 * classifies and tidies each sentence, keeps the best-scoring candidates and drops
 * near-duplicates. Accepted notes wait in fresh until take drains them, and finish flushes the
 * rest and builds the summary. Word counts only grow, so a candidate's score depends on when it is
 * computed.
 */
package app.cybetra.core.notes

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * One instance gathers counts and notes for a single transcript; finish resets carry and pending
 * but not tf, pairs, kept or points, so reusing an instance mixes runs.
 */
class NoteMaker {

    /**
     * Sentences waiting for a chunk; replaced, not cleared, on flush so the batch handed to chunk
     * stays intact.
     */
    private var pending = mutableListOf<Sentence>()

    // Unfinished trailing text and the time it started at.
    private var carry: Pair<String, Double>? = null
    /**
     * Running index for every candidate across all chunks, used as the tie-break and to restore
     * spoken order.
     */
    private var count = 0

    /**
     * Chunks flushed so far; while zero, the shorter FIRST_CHUNK_SECONDS span applies.
     */
    private var chunks = 0

    /**
     * Occurrences of each content stem in all text learned so far; feeds weight and the title.
     */
    private val tf = mutableMapOf<String, Int>()
    /**
     * Per stem, how often each original-case spelling appeared, so the title shows a real word
     * rather than a stem.
     */
    private val surface = mutableMapOf<String, MutableMap<String, Int>>()
    /**
     * Counts of "stem stem" keys for adjacent content words, the title's preferred phrase.
     */
    private val pairs = mutableMapOf<String, Int>()

    /**
     * Accepted Point candidates, kept with stems and bonus so summary can rescore them against the
     * final counts.
     */
    private val points = mutableListOf<Candidate>()

    /**
     * kept and keptStems grow together, one entry per accepted note, in the same order.
     */
    private val kept = mutableListOf<Note>()
    private val keptStems = mutableListOf<List<String>>()

    /**
     * Notes accepted since the last take.
     */
    private var fresh = mutableListOf<Note>()

    /**
     * Example: carry ("We will", 10.0) plus segment "ship it. Then" at 12–15 yields sentence "We
     * will ship it." at 10.0–15 and new carry ("Then", 12.0).
     */
    fun add(segment: Segment) {
        val input = carry
        val text = if (input == null) segment.text else "${input.first} ${segment.text}"
        val start = input?.second ?: segment.start
        val (sentences, rest) = splitSentences(text.trim())
        for ((index, s) in sentences.withIndex()) {

            // Only the first sentence can come from carried text, so it takes the carried start;
            // later ones get the segment's start, and all end at the segment's end.
            pending.add(Sentence(s, if (index == 0) start else segment.start, segment.end))
            // Checked per sentence, so one long segment can flush a chunk partway through.
            chunkIfReady(force = false)
        }
        // If no sentence completed, the carried start is kept so the text keeps the time it began.
        carry = if (rest.isEmpty()) null else rest to (if (sentences.isEmpty()) start else segment.start)
    }

    /**
     * Swaps in a new list, so the returned list is not emptied by later calls.
     */
    fun take(): List<Note> {
        val out = fresh
        fresh = mutableListOf()
        return out
    }

    /**
     * Leftover carry becomes a zero-span sentence and the forced flush chunks it even below
     * CHUNK_MIN; the summary is still built when nothing is pending.
     */
    fun finish(): Pair<List<Note>, NotesSummary> {
        carry?.let { (text, at) -> pending.add(Sentence(text, at, at)) }
        carry = null
        chunkIfReady(force = true)
        return take() to summary()
    }

    private fun chunkIfReady(force: Boolean) {
        if (pending.isEmpty()) return
        // Example: three sentences spanning 5.0 to 26.0 give 21, enough for the first chunk (20)
        // but not a later one (40); twelve sentences flush whatever the span.
        val span = pending.last().end - pending.first().at
        val threshold = if (chunks > 0) CHUNK_SECONDS else FIRST_CHUNK_SECONDS
        val ready = force || pending.size >= CHUNK_MAX || (pending.size >= CHUNK_MIN && span >= threshold)
        if (!ready) return
        val batch = pending
        pending = mutableListOf()
        chunks += 1
        chunk(batch)
    }

    // Counts stems, their written forms and adjacent stem pairs for scoring and the title.
    private fun learn(text: String) {
        // raw keeps case for the surface forms, lower drives the counts, and both share indices.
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
            // Pairs need both words to be content words and neither to match TITLE_SKIP, so "the
            // budget" is not counted but "budget review" is.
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
     * weight sums log2(1 + tf) over distinct stems and divides by sqrt(length + 1); stems [budget,
     * review] with tf 3 and 1 give (2 + 1) / sqrt(3) ≈ 1.73. A repeated stem adds to the length
     * but not the sum.
     */
    private fun score(candidate: Candidate): Double = weight(candidate.stems) + candidate.bonus

    private fun chunk(sentences: List<Sentence>) {
        // Learning comes first so the chunk's own words count toward its scores.
        sentences.forEach { learn(it.text) }

        val candidates = mutableListOf<Candidate>()
        sentences.forEach { s ->
            val (kind, text) = classify(s.text) ?: return@forEach
            // Only points are condensed, and the clause is picked with the current counts.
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

        // Highest score first; equal scores keep the earlier sentence.
        val byScore = compareByDescending<Candidate> { score(it) }.thenBy { it.index }

        val chosen = LinkedHashSet<Candidate>()
        // Every action and decision enters unranked; at most one question follows.
        candidates.filter { it.kind == NoteKind.Action || it.kind == NoteKind.Decision }.forEach { chosen.add(it) }
        val question = candidates.filter { it.kind == NoteKind.Question }.sortedWith(byScore).firstOrNull()
        if (question != null) chosen.add(question)
        val pointCandidates = candidates.filter { it.kind == NoteKind.Point }.sortedWith(byScore)
        // Points allowed scale with chunk size: 1 sentence gives 0.4, rounded to 0 and raised to
        // 1; 7 gives 2.8 to 3; 12 gives 4.8, capped at 4.
        val room = max(1, min(4, (sentences.size / 2.5).roundToInt()))
        // Points under 60% of the top point's score are dropped; the top point always passes, and
        // scores are never negative.
        val bar = if (pointCandidates.isNotEmpty()) score(pointCandidates[0]) * 0.6 else 0.0
        for (point in pointCandidates.take(room)) {
            if (score(point) >= bar) chosen.add(point)
        }

        // Skip candidates too similar to recent notes or to ones already accepted in this chunk.
        val accepted = mutableListOf<Candidate>()
        val recent = keptStems.takeLast(30)
        val kindPriority = compareBy<Candidate> { priority(it.kind) }.thenBy { it.index }
        // Kind priority sets who survives a clash, so a decision beats a similar point; within a
        // kind the earlier one wins.
        for (c in chosen.sortedWith(kindPriority)) {
            // Example: {a,b,c} against {a,b,c,d} scores 3/4 = 0.75, a duplicate; only the last 30
            // kept notes are compared.
            val duplicate = (recent + accepted.map { it.stems }).any { prev -> jaccard(prev, c.stems) >= SAME_NOTE }
            if (!duplicate) accepted.add(c)
        }
        // Emitted in spoken order, whatever order deduplication used.
        for (c in accepted.sortedBy { it.index }) {
            val note = Note(c.kind, c.text, c.at)
            kept.add(note)
            keptStems.add(c.stems)
            fresh.add(note)
            // Only points feed the summary's takeaways.
            if (c.kind == NoteKind.Point) points.add(c)
        }
    }

    private fun summary(): NotesSummary {
        // Ranked by scores from the final counts, not those seen when each point was accepted.
        val ranked = points.sortedWith(compareByDescending<Candidate> { score(it) }.thenBy { it.index })
        // Below SUMMARY_AFTER kept notes there are no takeaways; otherwise the top three are shown
        // in spoken order.
        val takeaways = if (kept.size >= SUMMARY_AFTER) {
            ranked.take(3).sortedBy { it.index }.map { Note(it.kind, it.text, it.at) }
        } else emptyList()
        val actions = kept.filter { it.kind == NoteKind.Action }
        // The action list needs at least two actions as well as enough notes.
        return NotesSummary(title(), takeaways, if (kept.size >= SUMMARY_AFTER && actions.size >= 2) actions else emptyList())
    }

    private fun title(): String {
        val lexical = compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }
        // The most frequent pair seen at least twice, ties broken by key order.
        val top = pairs.entries.filter { it.value >= 2 }.sortedWith(lexical).firstOrNull()
        val topStems = top?.key?.split(" ") ?: emptyList()

        // Single stems need three uses and must not repeat the chosen pair.
        val singles = tf.entries.filter { it.value >= 3 && !TITLE_SKIP.containsMatchIn(it.key) && !topStems.contains(it.key) }
            .sortedWith(lexical)

        val parts = mutableListOf<String>()
        if (top != null) parts.add(topStems.joinToString(" ") { surfaceForm(it, lexical) })
        for (entry in singles) {
            // The pair counts as one part, so the title holds at most two parts: the pair and one
            // stem, or two stems.
            if (parts.size >= 2) break
            parts.add(surfaceForm(entry.key, lexical))
        }
        if (parts.isEmpty()) return "Notes"
        // Example: pair "budget review" three times and stem "launch" five times give "Budget
        // review & launch"; only the first character is raised.
        return parts.joinToString(" & ").replaceFirstChar { it.uppercaseChar() }
    }

    // Most frequent written form of a stem.
    private fun surfaceForm(stem: String, lexical: Comparator<Map.Entry<String, Int>>): String {
        // Ties fall to string order, where uppercase sorts first, so "Budget" beats "budget" at
        // equal counts.
        val forms = surface[stem] ?: return stem
        return forms.entries.sortedWith(lexical).firstOrNull()?.key ?: stem
    }
}

// --- Tuning ----------------------------------------------------------------

private const val CHUNK_SECONDS = 40.0
/**
 * Span needed for the first chunk; later chunks use CHUNK_SECONDS.
 */
private const val FIRST_CHUNK_SECONDS = 20.0
/**
 * Fewer sentences than this only flush when forced or when CHUNK_MAX is reached.
 */
private const val CHUNK_MIN = 3
private const val CHUNK_MAX = 12

// Statements longer than this are condensed to their most informative clause.
private const val MAX_NOTE_WORDS = 24

/**
 * Counts kept notes of every kind, not just points.
 */
private const val SUMMARY_AFTER = 14

/**
 * Jaccard overlap at or above this marks a note as a repeat.
 */
private const val SAME_NOTE = 0.6

// --- What counts as content, and what counts as a statement ----------------

private val STOP = "a an the and or but if so of to in on at by for with from up down out over under into onto about as is am are was were be been being do does did doing have has had having i me my mine we us our ours you your yours he him his she her hers it its they them their theirs this that these those there here what which who whom whose when where why how all any both each few more most other some such no nor not only own same than too very can could will would shall should may might must just also then now well really actually basically literally okay ok yeah yes yep right like get got gets getting go goes going gone went make makes made thing things stuff lot lots kind sort bit way something anything everything nothing someone anyone everyone one ones two let lets gonna wanna gotta i'm i've i'll i'd you're you've you'll you'd we're we've we'll we'd they're they've they'll it's that's there's what's don't doesn't didn't can't won't isn't aren't wasn't weren't haven't hasn't hadn't wouldn't couldn't shouldn't know think mean say said says saying see look want need maybe probably sure because again still even much many every back good great little big new first last next time today yesterday tomorrow kinda oh um uh"
    .split(" ").toSet()

private val OPENERS = Regex(
    "^(?:and|but|so|well|okay|ok|alright|all right|right|yeah|yes|yep|no|oh|now|also|anyway|anyways|like|um|uh|then|plus|see|look|listen|honestly|basically|actually|i mean|you know|i think|i guess|i feel like|i believe)\\b[,.]?\\s+(?:that\\s+)?",
    RegexOption.IGNORE_CASE,
)

/**
 * Applied in order and replaced by spaces: asides in brackets or stars, hesitation sounds, hedging
 * phrases with a comma, a comma-wrapped "like", then adverbs with a comma.
 */
private val FILLERS = listOf(
    Regex("\\[[^\\]]*\\]|\\([^)]*\\)|\\*[^*]*\\*"),
    Regex(",?\\s*\\b(?:u+m+|u+h+|e+r+m+|a+h+|hm+|mm+|uh-huh|mhm)\\b[,.]?\\s*", RegexOption.IGNORE_CASE),
    Regex(",?\\s*\\b(?:you know|i mean|like i said|sort of|kind of)\\b,\\s*", RegexOption.IGNORE_CASE),
    Regex(",\\s*like,\\s*", RegexOption.IGNORE_CASE),
    Regex("\\b(?:basically|literally|actually|honestly|obviously|really),\\s*", RegexOption.IGNORE_CASE),
)

/**
 * tidy swaps the tag for a period, which is later stripped, so "We ship Friday, right?" is no
 * longer a question.
 */
private val TAIL_TAG = Regex(
    ",?\\s*\\b(?:right|you know|okay|ok|yeah|correct|isn't it|don't you think|does that make sense|make sense|agreed)\\s*\\?$",
    RegexOption.IGNORE_CASE,
)

/** Stock filler phrases that are never worth a line of their own. */
private val JUNK = Regex(
    "^(?:thank(?:s| you)(?: (?:so|very) much)?(?: for (?:watching|listening|coming|joining))?" +
        "|bye|goodbye|hello|hi|hey|good (?:morning|afternoon|evening)" +
        "|okay|yeah|yes|no|right|sure|cool|great|perfect|awesome|nice|exactly|absolutely" +
        "|(?:please )?subscribe.*" +
        "|see you.*" +
        "|you)\\b[\\s\\w']{0,12}$",
    RegexOption.IGNORE_CASE,
)

// --- Content cues ----------------------------------------------------------

private val CUE = Regex(
    "\\b(?:important|key|main|crucial|critical|essential|remember|the point|in summary|to summarize|" +
        "bottom line|the goal|the problem|the issue|the reason|the answer|the idea|the plan|priority|" +
        "deadline|budget|risk|means that|is called|defined as|the difference)\\b",
    RegexOption.IGNORE_CASE,
)

/** Phrases that mark a settled result ("we've decided to …"). */
private val DECISION = Regex(
    "\\b(?:we(?:'ve| have)? (?:decided|agreed|chose|chosen|settled)|(?:we're|we are|we'll|we will) go(?:ing)? with" +
        "|let's go with|decided (?:to|on|that)|agreed (?:to|on|that)|the decision is|final decision" +
        "|it's decided|that's decided|we're settled|signed off|approved)\\b",
    RegexOption.IGNORE_CASE,
)

/** Commitments to do something — the basis of the "to-do" list. */
private val ACTION = Regex(
    "\\b(?:i'll|i will|i'm going to|i am going to|we'll|we will|we're going to|we are going to" +
        "|let's|let us|we need to|we have to|we must|i need to|i have to|you need to|you have to" +
        "|make sure|don't forget|remember to|follow up|action item|to-?do|next step)\\b",
    RegexOption.IGNORE_CASE,
)

/** Soft commitments ("you'll …", "you should …") — counted only with a deadline nearby. */
private val SOFT_ACTION = Regex("\\b(?:you'll|you will|you should|please)\\b", RegexOption.IGNORE_CASE)

/** A deadline; "next …" / "this …" also counts via the bare relative lead-in. */
private val DEADLINE = Regex(
    "\\b(?:by|before|until|on|next|this) (?:monday|tuesday|wednesday|thursday|friday|saturday|sunday" +
        "|tomorrow|tonight|morning|afternoon|week|month|quarter|end of (?:the )?(?:day|week|month|quarter)" +
        "|eod|eow|\\d)",
    RegexOption.IGNORE_CASE,
)

/** Plans-to-talk, not plans-to-do ("let's see …", "we'll talk …"). */
private val NOT_ACTION = Regex(
    "\\b(?:let's|let us|we'll|we will|i'll|i will|you'll|you will|we're going to|i'm going to" +
        "|you need to|you have to|you should) (?:also |just |now |then |quickly |briefly )?(?:see|look|talk" +
        "|move on|start|begin|get started|go (?:over|through|back|ahead)|dive|cover|discuss|explain" +
        "|show|say|imagine|assume|recap|understand|know|realize|think|remember|notice|note|find out" +
        "|be honest|be|have a look|take a look|continue|wrap up|come back)\\b" +
        "|\\b(?:should|would|could|must) have\\b|\\b(?:was|were) going to\\b|\\b(?:needed|had) to\\b",
    RegexOption.IGNORE_CASE,
)

/**
 * Requests at the start count as commitments and are stripped from the action text.
 */
private val REQUEST = Regex("^(?:can|could|would|will) you (?:please )?", RegexOption.IGNORE_CASE)

/** Commitment wrappers stripped so the action reads as a clean to-do line. */
private val ACTION_LEAD = Regex(
    "^(?:(?:i|we|you)(?:'ll| will| need to| have to| should| must| are going to|'re going to| am going to" +
        "|'m going to| gotta| got to)|let's|let us|please|can you|could you|would you|will you)" +
        "\\s+(?:also\\s+|just\\s+|probably\\s+|definitely\\s+|really\\s+|please\\s+|then\\s+)?",
    RegexOption.IGNORE_CASE,
)

/**
 * Case-sensitive: a capitalized first word then a commitment verb; group 1 is the owner, group 2
 * the task, so "Finance will send the deck" becomes "Finance: send the deck".
 */
private val OWNER_LEAD = Regex("^([A-Z][\\p{L}'-]+) (?:will|'ll|is going to|needs to|has to|should) (.+)$")

/**
 * "Finance, can you send the deck?" becomes "Finance: send the deck" after asAction drops the
 * question mark.
 */
private val ADDRESSED =
    Regex("^([A-Z][\\p{L}'-]+), (?:(?:can|could|would|will) you|you'll|you will|you need to|you have to|you should|please) (?:also |just |please )?(.+)$")

/**
 * One alternation shared by DO_VERB (start of an owner's task) and IMPERATIVE (start of text or
 * after a comma).
 */
private const val DO_VERBS =
    "send|share|email|call|schedule|book|write|draft|prepare|update|fix|check|review|finish|complete|set up|create|reach out|follow up|look into|handle|organi[sz]e|order|buy|pay|submit|sign|confirm|ask|tell|invite|upload|post|publish|test|ship|deploy|contact|get back|circulate|present|own|lead|run|clean up|merge|file|read|study|revise|practice|watch|bring|register|apply|install|print"

private val DO_VERB = Regex("^(?:also |then |just )?(?:$DO_VERBS)\\b", RegexOption.IGNORE_CASE)
private val IMPERATIVE = Regex("(?:^|,\\s)(?:please\\s)?(?:$DO_VERBS)\\b", RegexOption.IGNORE_CASE)

// Capitalized sentence openers that are not people's names.
private val NOT_OWNER = setOf(
    "Everyone", "Everybody", "Someone", "Somebody", "Nobody", "This", "That", "It", "He", "She",
    "They", "There", "Which", "Who", "What", "Nothing", "Anyone", "Each",
)

/**
 * Used by asDecision to strip the decision wording before the "Decided:" prefix.
 */
private val DECISION_LEAD = Regex(
    "^(?:we(?:'ve| have)? (?:decided|agreed|chose|chosen|settled)(?: (?:on|to|that))?" +
        "|(?:we're|we are|we'll|we will) go(?:ing)? with|let's go with" +
        "|the (?:final )?decision is(?: to| that)?|it's decided(?: that)?)\\s+",
    RegexOption.IGNORE_CASE,
)

// Words never used as a title: anything with a digit, and calendar or time words.
internal val TITLE_SKIP = Regex(
    "\\d|^(?:january|february|march|april|may|june|july|august|september|october|november|december" +
        "|monday|tuesday|wednesday|thursday|friday|saturday|sunday" +
        "|morning|afternoon|evening|week|month|year|percent|minute|hour|day)s?\$",
    RegexOption.IGNORE_CASE,
)

/**
 * A token starts with a letter or digit and ends with one or "%", so "don't", "4.50" and
 * "v1.2-beta" stay whole, while a leading "$" or trailing period is left out.
 */
private val WORD = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}'%$.\\-]*[\\p{L}\\p{N}%]|[\\p{L}\\p{N}]")
private val DIGIT = Regex("\\d")
/**
 * The "es" of these endings is dropped in stem, so "boxes" becomes "box".
 */
private val SHES = Regex("(?:ss|x|ch|sh)es$")

/** The word tokens of a text, keeping prices and serial numbers intact. */
internal fun rawWords(text: String): List<String> = WORD.findAll(text).map { it.value }.toList()

private fun words(text: String): List<String> = rawWords(text.lowercase())

/** Stem a token so "skills" and "skill", or "checked" and "check", count as one word. */
internal fun stem(word: String): String {
    // Possessive goes first, then one plural rule, then one verb suffix: "meetings" becomes
    // "meeting" then "meet", "companies" becomes "company", and "class" and "status" stay.
    var w = word.removeSuffix("'s")
    w = when {
        w.length > 4 && w.endsWith("ies") -> w.dropLast(3) + "y"
        w.length > 4 && SHES.containsMatchIn(w) -> w.dropLast(2)
        w.length > 3 && w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") -> w.dropLast(1)
        else -> w
    }
    return when {
        // The length limits leave short words such as "sing" or "bed" untouched.
        w.length > 5 && w.endsWith("ing") -> w.dropLast(3)
        w.length > 4 && w.endsWith("ed") -> w.dropLast(2)
        else -> w
    }
}

/** A content word carries a digit, or is at least three characters long and not a stop word. */
internal fun isContent(w: String): Boolean = DIGIT.containsMatchIn(w) || (w.length >= 3 && w !in STOP)

/**
 * Lowercased tokens that are content words, the basis for stems and for the size checks in
 * classify.
 */
internal fun contentWords(text: String): List<String> = words(text).filter { isContent(it) }

// --- Tidying and condensing -------------------------------------------------

private val FIRST_LOWER = Regex("^[\\s\"'“‘(]*\\p{Ll}")
/**
 * Collapses a word repeated with spaces or commas, case-insensitive, to its first occurrence: "we,
 * we" becomes "we".
 */
private val STUTTER = Regex("\\b(\\p{L}+)(?:[\\s,]+\\1\\b)+", RegexOption.IGNORE_CASE)
private val SPACE_BEFORE_MARK = Regex("\\s+([,.;:?!])")
private val SPACE_AFTER_MARK = Regex("([,;:])(?=[^\\s\\d])")
private val SPACES = Regex("\\s{2,}")
private val LEAD_REMEMBER = Regex("^remember,\\s+", RegexOption.IGNORE_CASE)
/**
 * The lookahead needs three more words to remain, so a short sentence keeps its lead.
 */
private val LEAD_UNDERSTAND = Regex(
    "^(?:you (?:need|have) to|you should|it's important to|keep in mind|note) " +
        "(?:understand|know|remember|realize|note|see)?\\s*(?:that\\s+)?(?=\\S+\\s+\\S+\\s+\\S+)",
    RegexOption.IGNORE_CASE,
)
private val LEAD_MARKS = Regex("^[\\s,.;:–—-]+")
private val TRAIL_MARKS = Regex("[\\s,;:–—-]+$")
private val TRAIL_STOP = Regex("([^.])\\.+$")
private val TRAIL_BANG = Regex("!+$")
private val TRAIL_ELLIPSIS = Regex("\\.{3}$|…$")
private val CLOSERS = Regex("[.?!…\"'”’)\\]]")
private val WHITESPACE = Regex("\\s")
/**
 * Captures the last run of letters and dots before the stop, so "e.g." yields "e.g" for the
 * abbreviation check.
 */
private val WORD_BEFORE_STOP = Regex("(?:^|[^\\p{L}\\p{N}])([\\p{L}.]+)$")
private val SINGLE_LETTER = Regex("^\\p{L}$")
private val SPLIT_WORDS = Regex("\\s+")
private val CLAUSE_SPLIT =
    Regex("(?<=[,;])\\s+|\\s+(?=(?:but|because|so that|which|although|whereas|while)\\s)", RegexOption.IGNORE_CASE)
private val TRAIL_CLAUSE_MARK = Regex("[,;]$")
private val TRAIL_CUT_MARK = Regex("[,;:]$")
private val TRAIL_QUESTION = Regex("\\?$")
private val LEAD_ALSO = Regex("^(?:also|just|then)\\s+", RegexOption.IGNORE_CASE)
private val DECIDED_LEAD = Regex("^(?:we|i) (?:decided|agreed) (?:to |that |on )?", RegexOption.IGNORE_CASE)

/**
 * Raises the first lowercase letter after any leading spaces, quotes or parenthesis.
 */
private fun capitalize(text: String): String =
    FIRST_LOWER.replace(text) { it.value.uppercase() }

/** Strip fillers, stock openers and closers, fix capitalization and terminal punctuation. */
fun tidy(sentence: String): String {
    // Padding is trimmed again before any later step depends on the ends.
    var t = " $sentence "
    for (filler in FILLERS) t = filler.replace(t, " ")
    t = STUTTER.replace(t, "\$1")
    t = SPACE_BEFORE_MARK.replace(t, "\$1")
    // A space is added only before a non-digit, so "1,000" and "10:30" are untouched.
    t = SPACE_AFTER_MARK.replace(t, "\$1 ")
    t = t.replace(SPACES, " ").trim()
    // The tag goes before lead-ins are stripped, so the word count below sees the final sentence.
    t = t.replaceFirst(TAIL_TAG, ".")
    repeat(4) {
        val opened = t.replaceFirst(OPENERS, "")
        // Stops once nothing changes or the rest would drop below three words; later passes repeat
        // the same check and leave t unchanged.
        if (opened == t || words(opened).size < 3) return@repeat
        t = opened
    }
    t = t.replaceFirst(LEAD_REMEMBER, "")
    t = t.replaceFirst(LEAD_UNDERSTAND, "")
    t = t.replaceFirst(LEAD_MARKS, "")
    t = t.replace(TRAIL_MARKS, "")
    // Trailing periods are stripped but question marks stay, since classify keys on "?".
    t = t.replace(TRAIL_STOP, "\$1")
    t = t.replace(TRAIL_BANG, "")
    t = t.replace(TRAIL_ELLIPSIS, "")
    return capitalize(t.trim())
}

/** Split text into its sentences (terminal punctuation kept), plus the unfinished tail. */
internal fun splitSentences(text: String): Pair<List<String>, String> {
    val sentences = ArrayList<String>()
    var from = 0
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c != '.' && c != '?' && c != '!' && c != '…') { i++; continue }
        var j = i + 1
        // Skips closers and repeated marks, so "Really?!" ends after the "!".
        while (j < text.length && text[j].toString().matches(CLOSERS)) j++
        if (j < text.length && !text[j].toString().matches(WHITESPACE)) { i++; continue }
        if (c == '.') {
            // A stop after an abbreviation or an initial does not end the sentence.
            val before = WORD_BEFORE_STOP.find(text.substring(from, i))
                ?.groupValues?.get(1)?.lowercase().orEmpty()
            // Keeps "Dr. Smith" or an initial such as "J." inside one sentence.
            if (before in ABBREVIATIONS || before.matches(SINGLE_LETTER)) { i++; continue }
        }
        text.substring(from, j).trim().takeIf { it.isNotEmpty() }?.let(sentences::add)
        from = j
        i = j
    }
    // The tail after the last boundary, empty when the text ends on one.
    return sentences to text.substring(from).trim()
}

private val ABBREVIATIONS =
    setOf("mr", "mrs", "ms", "dr", "prof", "st", "vs", "etc", "e.g", "i.e", "inc", "ltd", "jr", "sr", "no", "approx", "dept", "fig")

// --- Overlap and condensing ------------------------------------------------

/** Share of distinct words the two lists have in common. */
internal fun jaccard(a: List<String>, b: List<String>): Double {
    // Empty lists give 0, so a note with no content stems is never a duplicate.
    if (a.isEmpty() || b.isEmpty()) return 0.0
    val sa = a.toSet()
    val sb = b.toSet()
    val both = sa.count { it in sb }
    // Shared distinct words over the size of their union.
    return both.toDouble() / (sa.size + sb.size - both)
}

private fun wordCount(t: String): Int = t.split(SPLIT_WORDS).count { it.isNotEmpty() }

/** Reduce a long statement to its most informative clause. */
internal fun condense(text: String, weight: (List<String>) -> Double): String {
    // Statements of 24 words or fewer are returned unchanged.
    if (wordCount(text) <= MAX_NOTE_WORDS) return text
    val clauses = text.split(CLAUSE_SPLIT)
        .map { it.replace(TRAIL_CLAUSE_MARK, "").trim() }
        .filter { wordCount(it) >= 6 }
    var best = text
    var bestScore = Double.NEGATIVE_INFINITY
    for (clause in clauses) {
        val score = weight(contentWords(clause).map(::stem))
        // Strictly greater, so the earliest of equal-scoring clauses wins.
        if (score > bestScore) {
            bestScore = score
            best = clause
        }
    }
    val cut = best.split(SPLIT_WORDS)
    // Only over 28 words is it cut to 24 plus an ellipsis; 25 to 28 words stay whole.
    val shown = if (cut.size > 28) cut.take(MAX_NOTE_WORDS).joinToString(" ").replace(TRAIL_CUT_MARK, "") + "…" else best
    return capitalize(shown)
}

// --- Note shapes -----------------------------------------------------------

private fun asAction(text: String): String {
    // Direct address wins over a stated owner, which wins over plain stripping.
    ADDRESSED.find(text)?.let { m ->
        if (m.groupValues[1] !in NOT_OWNER) return "${m.groupValues[1]}: ${m.groupValues[2]}".replace(TRAIL_QUESTION, "")
    }
    OWNER_LEAD.find(text)?.let { m ->
        val owner = m.groupValues[1]
        // Rejects capitalized pronouns and stop words such as "We" as owners.
        if (owner !in NOT_OWNER && owner.lowercase() !in STOP) {
            return "$owner: ${m.groupValues[2]}".replace(TRAIL_QUESTION, "")
        }
    }
    // Example: "We'll send the deck by Friday" loses "We'll " and becomes "Send the deck by
    // Friday".
    var t = text.replaceFirst(REQUEST, "")
    t = t.replaceFirst(ACTION_LEAD, "")
    t = t.replaceFirst(LEAD_ALSO, "")
    return capitalize(t.replace(TRAIL_QUESTION, ""))
}

private fun asDecision(text: String): String {
    var t = text.replaceFirst(DECISION_LEAD, "")
    t = t.replaceFirst(DECIDED_LEAD, "")
    return "Decided: $t"
}

/** Turn one statement into a typed note, or null if it is not worth keeping. */
internal fun classify(raw: String): Pair<NoteKind, String>? {
    // Every check below runs on the tidied text.
    val text = tidy(raw)
    val n = words(text).size
    // Fewer than three words, stock phrases and sign-offs are dropped.
    if (n < 3 || JUNK.containsMatchIn(text) || THANKS_FOR.containsMatchIn(text)) return null
    val lower = text.lowercase()
    // Decisions are tested first, so a decision with commitment wording is not an action.
    if (DECISION.containsMatchIn(lower) && n >= 4) return NoteKind.Decision to asDecision(text)
    val deadline = DEADLINE.containsMatchIn(lower)
    val owner = OWNER_LEAD.find(text)
    // A named owner counts only with a deadline or a task starting with a known verb.
    val ownerCommits = owner != null && owner.groupValues[1] !in NOT_OWNER &&
        owner.groupValues[1].lowercase() !in STOP &&
        (deadline || DO_VERB.containsMatchIn(owner.groupValues[2]))
    val committed = ADDRESSED.containsMatchIn(text) || ACTION.containsMatchIn(lower) ||
        REQUEST.containsMatchIn(text) || ownerCommits ||
        (deadline && (SOFT_ACTION.containsMatchIn(lower) || IMPERATIVE.containsMatchIn(text)))
    // Talk-plans such as "let's discuss pricing" are not actions unless a deadline appears; they
    // may still become points.
    if (committed && (deadline || !NOT_ACTION.containsMatchIn(lower)) && contentWords(text).size >= 2) {
        val action = asAction(text)
        // If stripping leaves under two words, the sentence falls through to the question and
        // point checks.
        if (words(action).size >= 2) return NoteKind.Action to action
    }
    // A question that fails the size checks is dropped, never kept as a point.
    if (text.endsWith("?")) return if (n >= 5 && contentWords(text).size >= 2) NoteKind.Question to text else null
    return if (contentWords(text).size >= 3) NoteKind.Point to text else null
}

/**
 * Lower values are checked first during deduplication.
 */
internal fun priority(kind: NoteKind): Int = when (kind) {
    NoteKind.Decision -> 0
    NoteKind.Action -> 1
    NoteKind.Question -> 2
    NoteKind.Point -> 3
}

internal fun bonusFor(text: String): Double {
    var bonus = 0.0
    // Example: "Budget review moves to March 3" gets 1.5 for the cue, 0.8 for the digit and 0.5
    // for "March", 2.8 in all.
    if (CUE.containsMatchIn(text)) bonus += 1.5
    if (DIGIT.containsMatchIn(text)) bonus += 0.8
    // The first word is skipped since tidy capitalizes it anyway; capitalized words count 0.5 each
    // up to 1.5.
    val names = text.split(SPLIT_WORDS).drop(1)
        .count { NAME_WORD.containsMatchIn(it) && it.lowercase() !in STOP }
    bonus += minOf(1.5, names * 0.5)
    return bonus
}

/**
 * Base-2 logarithm from natural logs.
 */
internal fun log2(x: Double): Double = kotlin.math.ln(x) / kotlin.math.ln(2.0)

private val THANKS_FOR = Regex("^(?:thanks?|thank you) for (?:watching|listening)", RegexOption.IGNORE_CASE)
private val NAME_WORD = Regex("^\\p{Lu}\\p{Ll}+")

// --- Public API ------------------------------------------------------------

/** Distill a whole transcript in one pass, feeding [NoteMaker] segment by segment. */
fun makeNotes(segments: List<Segment>): Pair<List<Note>, NotesSummary> {
    // A new instance per call, so no counts carry over between transcripts.
    val maker = NoteMaker()
    val streamed = ArrayList<Note>()
    for (s in segments) {
        maker.add(s)
        // Notes are drained after every segment, so streamed keeps them in emission order.
        streamed += maker.take()
    }
    val (closing, summary) = maker.finish()
    // infix "to" binds looser than "+", so the result pairs all notes with the summary.
    return streamed + closing to summary
}
