package app.cybetra.core.notes

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Longest phrase before it is cut at its quietest frame. */
const val MAX_PHRASE_SECONDS = 12.0

private const val PAUSE_SECONDS = 0.6 // long enough a phrase can't be an inter-word pause
private const val PAD_SECONDS = 0.2
private const val CUT_SEARCH_SECONDS = 4.0
private const val MIN_VOICED_SECONDS = 0.3
private const val MIN_DRAFT_VOICED_SECONDS = 0.6
private const val DRAFT_TAIL_SECONDS = 0.3
private const val MIN_NEW_SECONDS = 0.3 // less and it's just re-reading the same audio
// The lowest frame RMS that can count as voice, however low the noise floor gets.
private const val MIN_VOICE_RMS = 0.006

/**
 * This is 1600 samples per frame.
 */
internal val FRAME = (0.1 * SAMPLE_RATE).roundToInt() // 100 ms
internal val FRAME_SECONDS = FRAME.toDouble() / SAMPLE_RATE

/**
 * The bookkeeping of a phrase, as opposed to reading it.
 *
 * Push audio in, pull [LiveJob]s out, hand each one's text to [read].
 *
 * It learns nothing about the words. A phrase's end comes from pauses in the audio, not
 * from punctuation in the text.
 */
class LiveSegmenter {

    // Held flat, grown by doubling when it fills.
    private var samples = FloatArray(512_000)
    private var length = 0
    private var offset = 0.0 // the seconds the first sample carries
    private val levels = ArrayList<Double>() // RMS of each frame
    private val speech = ArrayList<Boolean>() // whether each frame holds voice
    private var noiseFloor = 0.002
    /**
     * Negative infinity lets the first draft pass the new-audio test.
     */
    private var lastRead = Double.NEGATIVE_INFINITY // where the last job read up to, heard-seconds
    private var reading: Triple<Double, Double, String>? = null

    private class Phrase(val voiced: Double, val end: Double, val pause: Double)

    /** How much audio has gone past, in seconds. */
    val heard get() = offset + length.toDouble() / SAMPLE_RATE

    /**
     * Audio from the mic: appended to the buffer, and measured frame by frame for voice
     * against a running noise floor.
     */
    fun push(block: FloatArray) {
        if (length + block.size > samples.size) {
            // The buffer doubles, or grows to fit an oversized block, so 512000 samples plus a
            // 600000-sample block become 1112000.
            samples = samples.copyOf(maxOf(samples.size * 2, length + block.size))
        }
        block.copyInto(samples, length)
        length += block.size

        // Measuring resumes at the first unmeasured frame. A trailing partial frame waits for the
        // next push.
        var start = levels.size * FRAME

        while (start + FRAME <= length) {
            val rms = sqrt((start until start + FRAME).sumOf { (samples[it] * samples[it]).toDouble() } / FRAME)

            levels += rms

            // The threshold is three times the floor, never below 0.006. A floor of 0.01 needs an
            // RMS of 0.03.
            speech += rms >= maxOf(MIN_VOICE_RMS, noiseFloor * 3)
            // The floor falls 30% of the way toward a quieter frame but rises only 0.5% per frame,
            // so speech barely lifts it.
            noiseFloor = if (rms < noiseFloor) noiseFloor * 0.7 + rms * 0.3 else noiseFloor * 0.995 + rms * 0.005
            start += FRAME
        }
    }

    /** Removes the first [frames] frames. */
    private fun drop(frames: Int) {
        // A negative count, as when first is less than pad, drops nothing.
        val dropped = frames.coerceIn(0, levels.size)
        if (dropped == 0) return

        samples.copyInto(samples, 0, dropped * FRAME, length)
        length -= dropped * FRAME
        // Offset keeps absolute time across drops, so times after a drop still line up.
        offset += dropped * FRAME_SECONDS
        levels.subList(0, dropped).clear()
        speech.subList(0, dropped).clear()
    }

    /** The phrase's shape, in seconds measured from its first audio. */
    private fun phrase(): Phrase {
        val voiced = speech.count { it } * FRAME_SECONDS
        val end = (speech.indexOfLast { it } + 1) * FRAME_SECONDS // everything after is silence
        // The pause is the silence after the last voiced frame. With no voiced frame, end is 0 and
        // the whole buffer counts as pause.
        return Phrase(voiced, end, levels.size * FRAME_SECONDS - end)
    }

    /** The buffer so far, as a job — remembering where it read up to. */
    private fun job(seconds: Double, final: Boolean): LiveJob {
        // This copies, so later drops that shift the buffer leave the job's audio untouched.
        val audio = samples.copyOfRange(0, minOf(length, (seconds * SAMPLE_RATE).roundToInt()))

        lastRead = offset + audio.size.toDouble() / SAMPLE_RATE
        return LiveJob(audio, offset, final)
    }

    /**
     * The next piece worth reading, or null if there isn't one yet.
     *
     * Shipped when the speaker paused, and cut at [MAX_PHRASE_SECONDS] if they didn't.
     * Silence ahead of the first voiced frame is dropped, all but a pad of [PAD_SECONDS].
     * Between pauses, a draft job of everything so far is handed out once enough voice and
     * enough new audio have come.
     *
     * @param flush stop waiting for the pause, and ship
     */
    fun next(flush: Boolean = false): LiveJob? {
        // 0.2 / 0.1 gives a pad of 2 frames.
        val pad = (PAD_SECONDS / FRAME_SECONDS).roundToInt()
        val first = speech.indexOfFirst { it }

        if (first < 0) {
            // Nothing is being said. Keep the last of the silence as the pad.
            drop(levels.size - pad)

            return null
        }

        drop(first - pad) // nothing readable ahead of this

        val phrase = phrase()
        // This local heard is seconds in the buffer. this.heard is absolute seconds, as lastRead
        // is.
        val heard = length.toDouble() / SAMPLE_RATE

        // The length cut comes first, so it ships even with little voice. Under 0.3 s of voice
        // never ships, even on flush.
        return when {
            // Too long without a pause: cut at the quietest frame near the end.
            heard >= MAX_PHRASE_SECONDS -> job(quietestCut(), final = true)
            phrase.voiced < MIN_VOICED_SECONDS -> null
            // The pause is real, or the caller is flushing — either way, ship what was said.
            phrase.pause >= PAUSE_SECONDS || flush -> job(phrase.end + PAD_SECONDS, final = true)
            // Still talking: a draft of everything so far, if enough is new.
            phrase.voiced >= MIN_DRAFT_VOICED_SECONDS && this.heard - lastRead >= MIN_NEW_SECONDS -> job(heard, final = false)
            else -> null
        }
    }

    /**
     * Where to cut a phrase that wouldn't stop talking: the middle of the quietest frame in
     * its last [CUT_SEARCH_SECONDS], the latest one on a tie.
     */
    private fun quietestCut(): Double {
        // 4.0 s is 40 frames, so with 120 frames the search covers 80..119. Frame 0 is never a
        // cut.
        val from = maxOf(1, levels.size - (CUT_SEARCH_SECONDS / FRAME_SECONDS).roundToInt())

        var at = levels.size - 1
        for (i in from until levels.size) {
            // Using <= keeps the latest frame on a tie.
            if (levels[i] <= levels[at]) at = i
        }

        // Frame 100 gives a cut at 10.05 s.
        return (at + 0.5) * FRAME_SECONDS
    }

    /**
     * Folds a reading back in.
     *
     * A final reading becomes a line at once. A draft reading is remembered, and becomes a
     * line only once [settle] finds the speaker has paused past it.
     *
     * The second element is the draft to show: empty once a line came out, otherwise the
     * trimmed [text].
     */
    fun read(job: LiveJob, text: String, flush: Boolean = false): Pair<Segment?, String> {
        val end = job.offset + job.audio.size.toDouble() / SAMPLE_RATE

        val line = if (job.final) {
            commit(job.offset, end, text)
        } else {
            reading = Triple(job.offset, end, text)
            settle(flush)
        }

        return line to if (line != null) "" else text.trim()
    }

    /**
     * The last draft reading as a line, once the speaker has paused (or [flush]) and the
     * reading covered the phrase's end; null otherwise.
     */
    fun settle(flush: Boolean = false): Segment? {
        val (start, end, text) = reading ?: return null
        // Any drop since the draft moved offset, and the draft no longer starts the buffer.
        if (abs(start - offset) > 1e-6) return null // that text was of a phrase already gone

        val phrase = phrase()

        // With offset 5.0 and speech ending 2.0 s in, the reading must reach 7.3 s.
        return if ((phrase.pause < PAUSE_SECONDS && !flush) || offset + phrase.end + DRAFT_TAIL_SECONDS > end) {
            // No pause yet, or the reading stopped short of where the speech ended.
            null
        } else {
            // The line ends a pad after the speech, or where the reading ended if sooner.
            commit(start, minOf(end, offset + phrase.end + PAD_SECONDS), text)
        }
    }

    private fun commit(start: Double, end: Double, text: String): Segment? {
        // Drop the audio this line covered, if it still starts the buffer.
        if (abs(start - offset) < 1e-6) {
            // For example, 2.2 s past offset drops 22 frames.
            drop(((end - offset) / FRAME_SECONDS).roundToInt())
        }

        // This resets lastRead, so the next phrase's first draft is not held back by
        // MIN_NEW_SECONDS.
        lastRead = Double.NEGATIVE_INFINITY
        reading = null

        // Blank text yields no line, but its audio is dropped anyway.
        return text.trim().ifEmpty { null }?.let { Segment(start, end, it) }
    }
}
