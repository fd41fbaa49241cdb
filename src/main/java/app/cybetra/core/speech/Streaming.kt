package app.cybetra.core.speech

import java.util.Locale

/** Display form of a streaming phrase: trimmed and lowercased, with a
 *  standalone `i` raised to `I` and the first letter capitalized. */
fun livePhrase(raw: String): String {
    val trimmed = raw.trim().lowercase()
    if (trimmed.isEmpty()) return trimmed
    val cased = trimmed.replace(Regex("\\bi\\b"), "I")
    return cased.replaceFirstChar { it.uppercaseChar() }
}
