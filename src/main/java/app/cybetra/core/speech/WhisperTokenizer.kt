/*
 * Decodes Whisper token ids to text. parse builds an id-indexed piece array from a tokenizer
 * JSON's model.vocab, and decode maps each piece's characters back to bytes.
 */
package app.cybetra.core.speech

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Whisper's byte-level BPE decoder (token ids in, text out).
 * Ids from `specialFrom` upwards are special tokens and are skipped.
 */
class WhisperTokenizer(private val pieces: Array<String?>, private val specialFrom: Int) {
    fun decode(tokens: List<Int>): String {
        val bytes = ArrayList<Byte>(tokens.size * 4)
        for (t in tokens) {
            if (t >= specialFrom) continue
            // Ids that are negative, past the array or without a piece are skipped, as are
            // characters outside the byte table.
            for (ch in pieces.getOrNull(t) ?: continue) {
                UNICODE_TO_BYTE[ch]?.let { bytes.add(it.toByte()) }
            }
        }
        // Bytes from all tokens are joined before decoding, so a UTF-8 character split across
        // tokens comes out whole.
        return bytes.toByteArray().decodeToString()
    }

    companion object {
        fun parse(json: String, specialFrom: Int): WhisperTokenizer {
            val root = Json.parseToJsonElement(json).jsonObject
            val vocab = root["model"]!!.jsonObject["vocab"]!!.jsonObject
            // Throws if the vocab is empty.
            val maxId = vocab.values.maxOf { it.jsonPrimitive.int }
            val pieces = arrayOfNulls<String>(maxId + 2000) // +headroom for ids above the vocab
            for ((piece, id) in vocab) pieces[id.jsonPrimitive.int] = piece
            return WhisperTokenizer(pieces, specialFrom)
        }

        private val UNICODE_TO_BYTE: Map<Char, Int> = buildMap {
            val printable = (('!'.code..'~'.code) + ('¡'.code..'¬'.code) + ('®'.code..'ÿ'.code)).toSet()
            var extra = 0
            for (b in 0..255) {
                // Unprintable bytes take chars from 256 upward in order, so space (32), the 33rd
                // unprintable byte, maps from U+0120.
                if (b in printable) put(b.toChar(), b) else put((256 + extra++).toChar(), b)
            }
        }
    }
}
