/*
 * Exercises the meeting-notes pipeline on fixed inputs: turning transcript segments into notes,
 * rendering them as Markdown in full and summary form, cutting live audio into draft and final
 * lines at pauses, resampling chunked 48 kHz input to 16 kHz, and writing mono IMA ADPCM WAV. The
 * tone helper is shared with the speech and desktop tests, which import it. The ADPCM test decodes
 * the written blocks by hand, so it checks the byte layout apart from the encoder.
 */
package app.cybetra.core.notes

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Builds seconds × rate samples of a sine, truncating a fractional count; tone(1.0) with the
 * defaults gives 16 000 samples at 440 Hz peaking at 0.5.
 */
fun tone(seconds: Double, hz: Double = 440.0, amp: Float = 0.5f, rate: Int = 16_000) =
    FloatArray((seconds * rate).toInt()) { (amp * sin(2 * PI * hz * it / rate)).toFloat() }

class NotesTest {
    /**
     * Four segments, each expected to become a different note kind; the last ends at 19 s, which
     * gives the 0:19 length in the Markdown header.
     */
    private val transcript = listOf(
        Segment(0.0, 4.0, "We decided to launch the beta in March."),
        Segment(5.0, 9.0, "Sam will send the budget by Friday."),
        Segment(10.0, 14.0, "What is the pricing model for enterprise customers?"),
        Segment(15.0, 19.0, "The onboarding flow needs three fewer steps for new users."),
    )

    @Test fun makeNotesFromTranscript() {
        // Each note keeps its segment's start; the expected texts show the leading phrase turned
        // into a label and the final period dropped, while the question keeps its mark.
        val (notes, summary) = makeNotes(transcript)
        assertEquals(
            listOf(
                Note(NoteKind.Decision, "Decided: launch the beta in March", 0.0),
                Note(NoteKind.Action, "Sam: send the budget by Friday", 5.0),
                Note(NoteKind.Question, "What is the pricing model for enterprise customers?", 10.0),
                Note(NoteKind.Point, "The onboarding flow needs three fewer steps for new users", 15.0),
            ),
            notes,
        )
        // Under 14 notes there are no takeaways or summary actions.
        assertTrue(summary.takeaways.isEmpty() && summary.actions.isEmpty())
    }

    @Test fun markdownFullAndSummary() {
        val s = notesFromTranscript(transcript, NoteSource.Room, 0L)
        val full = notesMarkdown(s, NotesKeep.Full, "May 1")
        // The header carries the date passed in, the label for NoteSource.Room and the length as
        // m:ss from the transcript's end.
        assertTrue(full.startsWith("# ${s.summary!!.title}\n\n_May 1 · In the room · 0:19_\n\n## Notes\n\n"), full)
        assertTrue("- **Decided:** launch the beta in March _(0:00)_\n" in full, full)
        assertTrue("- [ ] Sam: send the budget by Friday _(0:05)_\n" in full, full)
        assertTrue("- **Q:** What is the pricing model for enterprise customers? _(0:10)_\n" in full, full)
        assertTrue(full.endsWith("## Transcript\n\n${toText(transcript)}\n"), full)
        // Summary mode lists only decisions once there are takeaways.
        val takeaway = Note(NoteKind.Point, "Ship it", 1.0)
        val sum = notesMarkdown(s.copy(summary = s.summary!!.copy(takeaways = listOf(takeaway))), NotesKeep.Summary, "May 1")
        assertTrue("## In short\n\n- Ship it\n\n## Decisions\n\n- **Decided:** launch the beta in March _(0:00)_\n" in sum, sum)
        assertFalse("Sam:" in sum || "## Transcript" in sum, sum)
    }

    @Test fun segmenterCutsAtPause() {
        val seg = LiveSegmenter()
        // Half a second of silence at 16 kHz, then one second of tone, so the voice starts at 0.5
        // s.
        seg.push(FloatArray(8_000))
        seg.push(tone(1.0))
        // Still talking: only a draft, shown but not yet a line.
        val first = seg.next()!!
        assertFalse(first.final)
        assertEquals(null to "hel", seg.read(first, " hel "))
        // One more second of silence is the pause that turns the pending audio into a final job.
        seg.push(FloatArray(16_000))
        val job = seg.next()!!
        assertTrue(job.final)
        // Silence ahead of the voice is dropped but for a 0.2 s pad; the line ends 0.2 s after it.
        assertEquals(0.3, job.offset, 1e-9)
        assertEquals(1.4, job.audio.size / 16_000.0, 1e-9)
        val (line, draft) = seg.read(job, " hello there ")
        assertEquals("hello there", line!!.text)
        assertEquals(1.7, line.end, 1e-9)
        assertEquals("", draft)
        assertNull(seg.next())
    }

    @Test fun resamplesTo16k() {
        val input = FloatArray(48_000) { (it % 97) / 97f }
        val r = Resampler(48_000)
        var out = FloatArray(0)
        var at = 0
        // Chunk sizes run 1, 4, 13, 40, 121, 364, 92 and on, uneven so pushes split the 3:1 groups
        // at varying points and the resampler must carry leftovers between calls.
        for (n in generateSequence(1) { it * 3 % 1001 + 1 }) {
            if (at >= input.size) break
            val end = minOf(input.size, at + n)
            out += r.push(input.copyOfRange(at, end))
            at = end
        }
        assertEquals(16_000, out.size)
        assertArrayEquals(resampleTo16k(input, 48_000), out, 1e-6f)
        // The first output is the mean of the first three inputs, 0, 1 and 2 over 97.
        assertEquals((0f + 1f + 2f) / 3 / 97, out[0], 1e-6f)
    }

    @Test fun adpcmToneAndHeader() {
        val wav = AdpcmWav()
        val pcm = tone(1.0)
        wav.write(pcm)
        val bytes = wav.bytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        // With 505 samples per block, 16 000 samples need ceil(16 000 / 505) = 32 blocks, the last
        // one padded.
        val blocks = (16_000 + 504) / 505
        // The fixed offsets assume a 60-byte header: RIFF, fmt and fact chunks, then the data
        // chunk header ending at byte 60.
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "fact", "data"), listOf(tag(0), tag(8), tag(12), tag(40), tag(52)))
        assertEquals(bytes.size - 8, b.getInt(4))
        assertEquals(listOf(0x11, 1, 16_000, 256, 4, 505), listOf(b.getShort(20).toInt(), b.getShort(22).toInt(), b.getInt(24), b.getShort(32).toInt(), b.getShort(34).toInt(), b.getShort(38).toInt()))
        assertEquals(16_000, b.getInt(48))
        assertEquals(blocks * 256, b.getInt(56))
        // 60 bytes plus 32 blocks of 256 gives 8 252, and the RIFF size at offset 4 counts all but
        // the first 8 bytes.
        assertEquals(60 + blocks * 256, bytes.size)
        // IMA ADPCM decoded back lies close to the tone, once the step has grown to it.
        val steps = intArrayOf(7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767)
        var worst = 0f
        for (k in 0 until blocks) {
            val at = 60 + k * 256
            // A block opens with the 16-bit predictor, taken as sample 0, and a step index byte;
            // after a reserved byte, 252 bytes of 4-bit codes hold the other 504 samples.
            var p = b.getShort(at).toInt()
            var idx = bytes[at + 2].toInt()
            for (i in 0 until 505) {
                if (i > 0) {
                    // Sample i uses byte (i-1)/2, its low nibble for odd i and high nibble for
                    // even i.
                    val code = (bytes[at + 4 + (i - 1) / 2].toInt() shr (if (i % 2 == 1) 0 else 4)) and 15
                    val st = steps[idx]
                    // The difference starts at step/8 and adds step, step/2 and step/4 for code
                    // bits 4, 2 and 1; bit 8 makes it negative, and the sum is clamped to 16 bits.
                    var d = st shr 3
                    if (code and 4 != 0) d += st
                    if (code and 2 != 0) d += st shr 1
                    if (code and 1 != 0) d += st shr 2
                    p = (if (code and 8 != 0) p - d else p + d).coerceIn(-32768, 32767)
                    // The index falls by one for small codes and rises by 2 to 8 for large ones,
                    // clamped to the table's 0..88.
                    idx = (idx + intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)[code and 7]).coerceIn(0, 88)
                }
                val n = k * 505 + i
                // The first 100 samples are skipped while the step is still small, and padding
                // past the tone in the last block is not compared.
                if (n in 100 until pcm.size) worst = maxOf(worst, abs(p / 32767f - pcm[n]))
            }
        }
        assertTrue(worst < 0.05f, "worst $worst")
    }
}
