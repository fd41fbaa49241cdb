/*
 * Runs greedy Whisper decoding on a WhisperRuntime: audio becomes features, then one encoding, and
 * then generate feeds one token at a time back into encoded.next, with selectToken masking the
 * logits at each step. transcribeWindow keeps timestamp tokens and groups its output into
 * WindowChunks through chunks, while readPhrase turns timestamps off and streams the decoded text
 * through a callback. When no language is given, the language is picked from the logits of a
 * sot-only step, and the prompt then continues from that step without sot. The suppressAlways mask
 * is built once and used by every step.
 */
package app.cybetra.core.speech

import app.cybetra.core.notes.WindowChunk

/**
 * Whisper decoding written against [WhisperRuntime]. Token constraints are
 * applied here as a logit mask (see [selectToken]).
 */
class Whisper(
    private val runtime: WhisperRuntime,
    private val config: WhisperConfig,
    private val tokenizer: WhisperTokenizer,
) : AutoCloseable {

    /**
     * Ids in config.suppress that fall outside 0 until VOCAB are ignored; every special id from
     * sot up to, but not including, timestampBegin is also masked.
     */
    private val suppressAlways = BooleanArray(VOCAB).also { mask ->
        config.suppress.filter { it in mask.indices }.forEach { mask[it] = true }
        (config.sot until config.timestampBegin).forEach { mask[it] = true }
    }

    /** Language of a standalone phrase. */
    fun detectLanguage(audio: FloatArray): String =
        runtime.encode(WhisperFeatures.compute(audio)).use { encoded ->
            pickLanguage(encoded.next(intArrayOf(config.sot)))
        }

    /** The language whose token scores highest, defaulting to "en". */
    private fun pickLanguage(logits: FloatArray): String {
        // Because the comparison is a strict >, a tie keeps the language that came first; with no
        // languages, or all scores at negative infinity, "en" is returned.
        var best = "en"
        var bestScore = Float.NEGATIVE_INFINITY
        config.languages.forEach { (code, id) ->
            if (logits[id] > bestScore) { bestScore = logits[id]; best = code }
        }
        return best
    }

    /** Timestamped decode, grouped into chunks. */
    fun transcribeWindow(audio: FloatArray, language: String?): Pair<List<WindowChunk>, String> =
        runtime.encode(WhisperFeatures.compute(audio)).use { encoded ->
            val lang = language ?: pickLanguage(encoded.next(intArrayOf(config.sot)))
            // Without a given language, sot was already sent to encoded.next while picking, so the
            // prompt goes on from there with only the language and transcribe tokens.
            val prompt = if (language == null) {
                intArrayOf(langId(lang), config.transcribe)
            } else {
                intArrayOf(config.sot, langId(lang), config.transcribe)
            }
            val tokens = generate(encoded, prompt, timestamps = true, maxNew = config.maxLength - 4) {}
            chunks(tokens) to lang
        }

    /** Single pass, no timestamps, text streamed via [onText]. */
    fun readPhrase(audio: FloatArray, language: String?, maxNew: Int, onText: (String) -> Unit): Pair<String, String> =
        runtime.encode(WhisperFeatures.compute(audio)).use { encoded ->
            val lang = language ?: pickLanguage(encoded.next(intArrayOf(config.sot)))
            val head = intArrayOf(langId(lang), config.transcribe, config.noTimestamps)
            val prompt = if (language == null) head else intArrayOf(config.sot) + head
            val tokens = generate(encoded, prompt, timestamps = false, maxNew = maxNew) {
                // The callback gets the whole decoded text so far, not just the new piece.
                onText(tokenizer.decode(it))
            }
            tokenizer.decode(tokens).trim() to lang
        }

    /**
     * An unknown code falls back to English; getValue throws if "en" is not in config.languages.
     */
    private fun langId(code: String) = config.languages[code] ?: config.languages.getValue("en")

    private fun generate(
        encoded: EncodedAudio,
        prompt: IntArray,
        timestamps: Boolean,
        maxNew: Int,
        onStep: (List<Int>) -> Unit,
    ): List<Int> {
        val out = ArrayList<Int>()
        var logits = encoded.next(prompt)
        // The loop ends on eot, which is not added, or once maxNew tokens are collected; if maxNew
        // is zero or less, the result is empty.
        while (out.size < maxNew) {
            val token = selectToken(logits, out, timestamps)
            if (token == config.eot) break
            out.add(token)
            // Only text tokens (below eot) trigger onStep; timestamps are added without a
            // callback.
            if (token < config.eot) onStep(out)
            logits = encoded.next(intArrayOf(token))
        }
        return out
    }

    /** One greedy decode step: masks always-suppressed tokens, begin-suppression
     *  on an empty sequence, and without timestamps every timestamp token.
     *  With timestamps it enforces pairing, monotonic timestamps and the
     *  maximum initial timestamp, and forces a timestamp when their total
     *  probability beats the best text token. */
    private fun selectToken(raw: FloatArray, seq: List<Int>, timestamps: Boolean): Int {
        val s = raw.copyOf()
        val ninf = Float.NEGATIVE_INFINITY
        val tb = config.timestampBegin

        for (i in s.indices) if (suppressAlways[i]) s[i] = ninf
        if (seq.isEmpty()) config.beginSuppress.forEach { if (it in s.indices) s[it] = ninf }
        if (!timestamps) { for (i in tb until s.size) s[i] = ninf; return argmax(s) }

        val lastTs = seq.isNotEmpty() && seq.last() >= tb
        val penultTs = seq.size < 2 || seq[seq.size - 2] >= tb
        // After two timestamps in a row, or a single one at the start, text must follow; after
        // text then a timestamp (a closed pair), all text is masked and only eot or timestamps
        // remain.
        if (lastTs) {
            if (penultTs) for (i in tb until s.size) s[i] = ninf else for (i in 0 until config.eot) s[i] = ninf
        }
        val stamps = seq.filter { it >= tb }
        if (stamps.isNotEmpty()) {
            // Timestamps never go backward: after a closing stamp tb+50, the next stamp may be
            // tb+50 again; otherwise it must be tb+51 or later.
            val upTo = (if (lastTs && !penultTs) stamps.last() else stamps.last() + 1).coerceAtMost(s.size)
            for (i in tb until upTo) s[i] = ninf
        }
        // The first token must be a timestamp no later than tb + maxInitialTimestamp.
        if (seq.isEmpty()) {
            for (i in 0 until tb) s[i] = ninf
            for (i in tb + config.maxInitialTimestamp + 1 until s.size) s[i] = ninf
        }

        // Log-sum-exp turns the masked logits into log-probabilities. For example, timestamp
        // probabilities 0.3 and 0.25 sum to 0.55, which beats a best text token of 0.4, so all
        // text is masked.
        val peak = s.max()
        var logZ = 0.0
        for (v in s) if (v != ninf) logZ += Math.exp((v - peak).toDouble())
        logZ = peak + Math.log(logZ)
        var timestampMass = 0.0
        for (i in tb until s.size) if (s[i] != ninf) timestampMass += Math.exp((s[i] - logZ).toDouble())
        var bestText = Double.NEGATIVE_INFINITY
        for (i in 0 until tb) if (s[i] != ninf) bestText = maxOf(bestText, (s[i] - logZ).toDouble())
        if (timestampMass > 0.0 && Math.log(timestampMass) > bestText) for (i in 0 until tb) s[i] = ninf

        return argmax(s)
    }

    private fun argmax(s: FloatArray): Int {
        var best = 0
        // A tie keeps the lowest index.
        for (i in 1 until s.size) if (s[i] > s[best]) best = i
        return best
    }

    /** Group `<|t|><text><|t|>` runs into chunks; a trailing unclosed run
     *  becomes a chunk with no end time. */
    private fun chunks(tokens: List<Int>): List<WindowChunk> {
        val tb = config.timestampBegin
        val out = ArrayList<WindowChunk>()
        var start = -1.0
        val text = ArrayList<Int>()
        for (t in tokens) {
            // Special ids between eot and tb are dropped; the text is collected until a closing
            // stamp.
            if (t < tb) { if (t < config.eot) text.add(t); continue }
            // Each timestamp step is 0.02 s, so tb+150 means 3.0 s.
            val time = (t - tb) * 0.02
            if (start < 0.0) start = time
            else { out.add(WindowChunk(start, time, tokenizer.decode(text))); text.clear(); start = -1.0 }
        }
        // Text with no opening stamp starts at 0.0.
        if (text.isNotEmpty()) out.add(WindowChunk(if (start >= 0.0) start else 0.0, null, tokenizer.decode(text)))
        return out
    }

    /**
     * Closing this object also closes the runtime.
     */
    override fun close() = runtime.close()

    companion object { const val VOCAB = 51_865 }
}
