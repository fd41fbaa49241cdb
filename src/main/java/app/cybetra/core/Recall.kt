package app.cybetra.core

// Recall: find your ideas again by remembering a few words of them.
//
// Two parts, one job each:
//   - search()  scores ideas against a query.
//   - merge()   folds remote results into the local ones.
//
// Pure on purpose: no Android, no network, so the scoring can be tested
// with nothing but plain data.
object Recall {

    fun search(ideas: List<Idea>, query: String, limit: Int = 30): List<Idea> {
        val words = tokenize(query)
        // A query with no words skips scoring: the first limit ideas come back in their given
        // order.
        if (words.isEmpty()) return ideas.take(limit)

        val hits = ideas.mapNotNull { idea ->
            val score = score(idea, words) ?: return@mapNotNull null
            idea to score
        }

        return hits
            .sortedWith(compareByDescending<Pair<Idea, Int>> { it.second }.thenByDescending { it.first.updatedAt })
            .take(limit)
            .map { it.first }
    }

    // Appends the remote ideas that are not already in the local list, then caps.
    fun merge(local: List<Idea>, remote: List<Idea>, limit: Int = 30): List<Idea> {
        val seen = local.mapTo(HashSet()) { it.id }
        // add is false for an id already seen, so repeats inside remote are dropped too.
        val fresh = remote.filter { seen.add(it.id) }
        return (local + fresh).take(limit)
    }

    // Scores one idea. Null means at least one query word is missing from
    // its title and body. A higher number is a better match: a word found at
    // the start of a word scores 3, inside a word 1, and 2 more if the
    // headline contains it too.
    private fun score(idea: Idea, words: List<String>): Int? {
        val head = fold(idea.headline)
        val body = fold(idea.title + " " + idea.body)

        var score = 0
        for (word in words) {
            // Only the first occurrence is checked, so "cat" in "concat cat" scores 1, not 3.
            val at = body.indexOf(word)
            if (at < 0) return null
            val startsAWord = at == 0 || !body[at - 1].isLetterOrDigit()
            score += if (startsAWord) 3 else 1
            if (head.contains(word)) score += 2
        }
        return score
    }

    // Words to search by: each "quoted phrase" as one term, every other
    // whitespace-separated word on its own, lower-cased, blanks dropped and
    // duplicates removed.
    internal fun tokenize(query: String): List<String> {
        val text = fold(query)

        val phrases = Regex("\"([^\"]+)\"").findAll(text)
            .map { it.groupValues[1].trim().replace(Regex("\\s+"), " ") }

        // A lone unmatched quote becomes a space.
        val loose = text
            .replace(Regex("\"[^\"]+\""), " ")
            .replace("\"", " ")
            .split(Regex("\\s+"))

        // distinct keeps a repeated word from being scored twice.
        return (phrases + loose).filter { it.isNotBlank() }.distinct().toList()
    }

    private fun fold(s: String): String = s.lowercase()
}
