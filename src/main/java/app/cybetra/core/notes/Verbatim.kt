package app.cybetra.core.notes

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

// How much material one pass sends the model at most.
internal const val WINDOW_SECONDS = 30.0

internal const val SAMPLE_RATE = 16_000

// Which part of a finished window is consumed, and how far the clock advances
// for the next pass. A last chunk with no end time that starts more than a
// second into an almost-full 30-second pass is an incomplete flush tail:
// resume from its timestamp and let the next window decode it.
internal fun stepWindow(
    chunks: List<WindowChunk>,
    windowStart: Double,
    windowLength: Double,
): Pair<List<Segment>, Double> {
    val out = mutableListOf<Segment>()
    for ((index, part) in chunks.withIndex()) {
        val text = part.text.trim()
        val incompleteTail = part.end == null && part.start > 1.0 && windowLength >= 29.99
        // Only the last chunk can be a tail. Its text is not emitted, and the clock resumes at its
        // start: a window at 60 s with a tail starting at 25 s gives 85.
        if (incompleteTail && index == chunks.lastIndex) {
            return out to (windowStart + part.start)
        }
        if (text.isEmpty()) continue
        // A chunk with no end time runs to the end of the window.
        out += Segment(windowStart + part.start, part.end?.let { windowStart + it } ?: (windowStart + windowLength), text)
    }
    return out to (windowStart + windowLength)
}

// The voice-activity pass: first audible moment at/after `from`, with a
// 300ms lead-in so onsets are never clipped.
internal fun nextSpeech(samples: FloatArray, from: Double, threshold: Double = 0.006): Double? {
    // Frames are 1600 samples (100 ms), and a trailing partial frame is never measured.
    val frame = (0.1 * SAMPLE_RATE).roundToInt()
    var index = max(0, (from * SAMPLE_RATE).roundToInt())
    while (index + frame <= samples.size) {
        var s = 0.0
        for (i in index until index + frame) s += (samples[i] * samples[i]).toDouble()
        // The lead-in is clamped so the result is never earlier than `from`.
        if (sqrt(s / frame) >= threshold) return max(from, index.toDouble() / SAMPLE_RATE - 0.3)
        index += frame
    }
    return null
}

// Glue between windows is where the decoder repeats itself. An incoming
// segment whose text (case-insensitively) matches both of the last two kept
// segments is dropped; everything else is kept.
internal fun dropRepeats(previous: List<Segment>, incoming: List<Segment>): List<Segment> {
    val recent = previous.takeLast(2).map { it.text.lowercase() }.toMutableList()
    val kept = mutableListOf<Segment>()
    for (segment in incoming) {
        val text = segment.text.lowercase()
        // Only kept segments update the history, so nothing is dropped until two segments are on
        // record.
        val echoes = recent.size == 2 && recent[0] == text && recent[1] == text
        if (!echoes) {
            kept += segment
            recent += text
            if (recent.size > 2) recent.removeAt(0)
        }
    }
    return kept
}

// Timestamp-grade clocks for the segment view.
internal fun formatClock(seconds: Double): String {
    // Negative input shows as 0:00, and 3725 seconds gives 1:02:05.
    val total = max(0, floor(seconds).toInt())
    val h = total / 3600
    val m = (total / 60) % 60
    val s = total % 60
    fun pad(n: Int) = n.toString().padStart(2, '0')
    return if (h > 0) "$h:${pad(m)}:${pad(s)}" else "$m:${pad(s)}"
}

// The pass's output rendered as a note: silences of two seconds or more
// become paragraph breaks, so long dictation lands with its phrasing.
internal fun toText(segments: List<Segment>): String {
    var text = ""
    for ((index, segment) in segments.withIndex()) {
        if (index > 0) {
            val gap = segment.start - segments[index - 1].end
            text += if (gap >= 2.0) "\n\n" else " "
        }
        text += segment.text
    }
    return text
}

// Box-average resample of mono float PCM to the model's 16 kHz.
internal fun resampleTo16k(input: FloatArray, rate: Int): FloatArray {
    if (rate == SAMPLE_RATE) return input
    val ratio = rate.toDouble() / SAMPLE_RATE
    val out = FloatArray(floor(input.size / ratio).toInt())
    for (i in out.indices) {
        val from = floor(i * ratio).toInt()
        // From 48 kHz the ratio is 3, so each output averages three inputs. Below 16 kHz each
        // output copies at least one input.
        val to = min(input.size, max(from + 1, floor((i + 1) * ratio).toInt()))
        var sum = 0f
        for (j in from until to) sum += input[j]
        out[i] = sum / (to - from)
    }
    return out
}

// The token ceiling for a pass: 12 plus 6 per second, capped at 224.
internal fun maxTokensFor(seconds: Double): Int = minOf(224, ceil(12 + seconds * 6).toInt())

// What the live draft should show right now: the streaming text, unless it
// is (case-insensitively, ignoring surrounding whitespace) a prefix of what
// is already shown, in which case the shown text stays.
internal fun mergeDraft(previous: String, streaming: String): String {
    val tail = previous.trim().lowercase()
    val echo = streaming.trim().lowercase()
    // An empty draft is a prefix of anything, so the shown text is kept.
    return if (tail.startsWith(echo)) previous else streaming
}

internal fun rms(block: FloatArray): Float {
    if (block.isEmpty()) return 0f
    var s = 0.0
    for (v in block) s += v * v
    return sqrt(s / block.size).toFloat()
}

// Two pieces of dictated text as one: a space between them unless either is blank or the first
// already ends in whitespace.
fun joinWords(a: String, b: String): String = when {
    b.isBlank() -> a
    a.isBlank() -> b.trim()
    a.last().isWhitespace() -> a + b.trim()
    else -> "$a ${b.trim()}"
}
