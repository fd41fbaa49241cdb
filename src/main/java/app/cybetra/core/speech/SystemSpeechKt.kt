@file:JvmName("SystemSpeechKt")

package app.cybetra.core.speech

/** Finished text for a dictated phrase: trimmed, trailing commas, semicolons,
 *  colons and spaces dropped, first letter capitalized, and a period added
 *  unless it already ends in `.`, `!`, `?` or `…`. */
fun asSentence(phrase: String): String {
    val trimmed = phrase.trim()
    if (trimmed.isEmpty()) return trimmed
    // Stripping comes before the period, so "hello," becomes "Hello." rather than "Hello,.".
    val stripped = trimmed.trimEnd(',', ';', ':', ' ')
    val cased = stripped.replaceFirstChar { it.uppercaseChar() }
    // A phrase of only ",;:" strips to empty and is returned without a period.
    if (cased.isEmpty()) return cased
    return if (cased.last() in ".!?…") cased else "$cased."
}
