/*
 * Drives the Whisper decoder through a scripted runtime over a five-token vocabulary, so each test
 * fixes the logits at every step and checks which token the decoding rules pick, which prompt
 * tokens were fed and what text, chunks or segments result. Script pops one logits map per decoder
 * call, so a script that runs out throws, and steps left over after a run show a step went unused.
 * Config parsing, byte-level token decoding and log-mel features of a tone are checked too.
 */
package app.cybetra.core.speech

import app.cybetra.core.notes.PcmArray
import app.cybetra.core.notes.Segment
import app.cybetra.core.notes.WindowChunk
import app.cybetra.core.notes.tone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// A tiny vocabulary: text 0..4, eot 5, sot 6, en 7, de 8, transcribe 9, notimestamps 10, timestamps 11..19.
internal const val TB = 11
internal val config = WhisperConfig(
    sot = 6, eot = 5, transcribe = 9, noTimestamps = 10, timestampBegin = TB, maxLength = 20,
    maxInitialTimestamp = 2, suppress = listOf(0), beginSuppress = listOf(1), languages = mapOf("en" to 7, "de" to 8),
)
/**
 * Ids below 5 are text; the decode test shows ids from 5 up dropped from the text.
 */
internal val tokenizer = WhisperTokenizer(arrayOf("Hel", "lo", "Ġworld", "Ã", "©"), 5)

/** Answers each decoder step with the next scripted logits, keeping every token fed. */
internal class Script(vararg steps: Map<Int, Float>) : WhisperRuntime {
    val steps = steps.toMutableList()
    val fed = mutableListOf<List<Int>>()
    var closed = false
    override fun encode(features: FloatArray) = object : EncodedAudio {
        override fun next(tokens: IntArray): FloatArray {
            fed += tokens.toList()
            val s = steps.removeAt(0)
            // Twenty logits, one per vocabulary id, with any id the map leaves out at zero.
            return FloatArray(20) { s[it] ?: 0f }
        }
        override fun close() {}
    }
    override fun close() { closed = true }
}

class WhisperTest {
    @Test fun tokenizerDecodesBytesAcrossTokensAndSkipsSpecials() {
        val t = WhisperTokenizer.parse("""{"model":{"vocab":{"H":0,"i":1,"Ġthere":2,"Ã":3,"©":4}}}""", 5)
        // The eot id 5 is skipped, and the two tokens after it join into one é.
        assertEquals("Hi thereé", t.decode(listOf(0, 1, 2, 5, 3, 4)))
    }

    @Test fun configParses() {
        val c = WhisperConfig.parse("""{"decoder_start_token_id":50258,"eos_token_id":50257,"task_to_id":{"transcribe":50359,"translate":50358},
            "no_timestamps_token_id":50363,"max_length":448,"suppress_tokens":[1,2],"begin_suppress_tokens":[220,50257],
            "lang_to_id":{"<|en|>":50259,"<|de|>":50261}}""")
        // timestampBegin is expected as no_timestamps_token_id + 1, and the initial-timestamp
        // limit as 50, which the JSON does not give.
        assertEquals(WhisperConfig(50258, 50257, 50359, 50363, 50364, 448, 50, listOf(1, 2), listOf(220, 50257), mapOf("en" to 50259, "de" to 50261)), c)
    }

    @Test fun featuresOfATone() {
        val f = WhisperFeatures.compute(tone(1.0, hz = 1000.0))
        // 80 mel bands by 3000 frames; the 1 s tone fills only the first frames, and frame 200
        // lies past it.
        assertEquals(80 * 3000, f.size)
        // Scaled log10 power floored 8 below the peak: the range is exactly 2.
        assertEquals(2f, f.max() - f.min(), 1e-5f)
        // The loudest band in mid-tone holds 1 kHz; frames past the audio sit on the floor.
        assertEquals(26, (0 until 80).maxBy { f[it * 3000 + 50] })
        assertEquals(f.min(), f[10 * 3000 + 200])
    }

    @Test fun phraseDecodingRules() {
        // The first call, fed only sot, detects the language: 8 at 5 beats 7 at 1, so de.
        val rt = Script(
            mapOf(7 to 1f, 8 to 5f), // language: de
            mapOf(0 to 10f, 1 to 9f, 15 to 8f, 2 to 7f), // suppressed, begin-suppressed, timestamp, then text 2
            mapOf(3 to 9f, 4 to 2f),
            mapOf(4 to 9f),
            mapOf(1 to 9f), // fed the last token; maxNew stops there
        )
        val partials = mutableListOf<String>()
        // A null language makes readPhrase detect one, 3 caps the new tokens, and each step
        // reports the text so far.
        val (text, lang) = Whisper(rt, config, tokenizer).use { it.readPhrase(FloatArray(1600), null, 3) { p -> partials += p } }
        assertEquals("worldé" to "de", text to lang)
        // Token 0 is suppressed, 1 barred as the first token and timestamp 15 excluded under
        // no-timestamps, so text 2 wins; Ã alone is an incomplete byte sequence shown as U+FFFD
        // until © completes é.
        assertEquals(listOf(" world", " world\uFFFD", " worldé"), partials)
        // After detection the prompt goes on without sot.
        assertEquals(listOf(listOf(6), listOf(8, 9, 10), listOf(2), listOf(3), listOf(4)), rt.fed)
        assertTrue(rt.closed)
    }

    @Test fun timestampRules() {
        // Timestamps count 0.02 s steps from TB, so TB+1 is 0.02 s and TB+2 0.04 s.
        val rt = Script(
            mapOf(2 to 10f, TB + 5 to 9f, TB + 1 to 8f), // first a timestamp, no later than TB+2
            mapOf(2 to 10f),
            mapOf(TB to 10f, 3 to 6f) + (TB + 2..TB + 8).associateWith { 5f }, // no going back; the timestamp mass beats text 3
            mapOf(3 to 10f, TB + 2 to 6f, 5 to 2f), // after a closing timestamp: a timestamp (the same one may open) or eot
            mapOf(0 to 10f, TB + 6 to 9f, 1 to 3f), // after two timestamps: text
            mapOf(5 to 10f),
        )
        // A given language skips detection: the first feed is sot, en and transcribe, without the
        // no-timestamps token.
        val (chunks, lang) = Whisper(rt, config, tokenizer).transcribeWindow(FloatArray(1600), "en")
        assertEquals("en", lang)
        assertEquals(listOf(6, 7, 9), rt.fed[0])
        // At the third step the seven timestamps at 5 weigh log(7e^5) ≈ 6.95 against text 3 at 6,
        // so a timestamp follows; the second chunk never closes, so its end is null.
        assertEquals(listOf(WindowChunk(0.02, 0.04, " world"), WindowChunk(0.04, null, "lo")), chunks)
        assertTrue(rt.steps.isEmpty())
    }

    @Test fun recordingOverPcm() {
        val pcm = PcmArray(FloatArray(32_000) + tone(1.0) + FloatArray(16_000))
        // Four seconds: 2 s of silence, 1 s of tone, 1 s of silence; the callback fires once, at
        // the 4.0 s end.
        val rt = Script(
            mapOf(7 to 5f),
            mapOf(TB to 10f), mapOf(0 to 1f, 2 to 10f), mapOf(TB + 5 to 10f), mapOf(5 to 10f),
        )
        val seen = mutableListOf<Triple<Double, List<Segment>, String>>()
        Whisper(rt, config, tokenizer).transcribeRecording(pcm) { s, fresh, l -> seen += Triple(s, fresh, l) }
        // Speech starts at 2.0 s, read from 0.3 s earlier to the end of the recording.
        assertEquals(1, seen.size)
        val (at, fresh, l) = seen[0]
        assertEquals(4.0, at, 1e-9)
        assertEquals("en", l)
        assertEquals("world", fresh.single().text)
        // Start is 2.0 − 0.3 = 1.7 s plus TB at 0; the end adds TB+5, 0.1 s, giving 1.8.
        assertEquals(1.7, fresh[0].start, 1e-9)
        assertEquals(1.8, fresh[0].end, 1e-9)
        assertTrue(rt.steps.isEmpty())
    }
}
