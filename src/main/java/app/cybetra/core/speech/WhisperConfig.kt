/*
 * Reads a Whisper model's generation_config.json into the token ids and limits the decoder needs.
 * Required keys are read with getValue and throw when absent; the suppress lists and the language
 * map default to empty, and max_initial_timestamp_index defaults to 50.
 */
package app.cybetra.core.speech

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The special tokens and decoding limits of a Whisper model, from its generation_config.json. */
data class WhisperConfig(
    val sot: Int,
    val eot: Int,
    val transcribe: Int,
    val noTimestamps: Int,
    val timestampBegin: Int,
    val maxLength: Int,
    val maxInitialTimestamp: Int,
    val suppress: List<Int>,
    val beginSuppress: List<Int>,
    /** Language code ("en") to its token id. */
    val languages: Map<String, Int>,
) {
    companion object {
        fun parse(json: String): WhisperConfig {
            val root = Json.parseToJsonElement(json).jsonObject
            // jsonPrimitive.int throws on a non-integer value, so a malformed config fails inside
            // parse.
            fun int(key: String) = root.getValue(key).jsonPrimitive.int
            fun ints(key: String) = root[key]?.jsonArray?.map { it.jsonPrimitive.int } ?: emptyList()
            // Read once because timestampBegin is derived from it.
            val noTimestamps = int("no_timestamps_token_id")
            return WhisperConfig(
                sot = int("decoder_start_token_id"),
                eot = int("eos_token_id"),
                transcribe = root.getValue("task_to_id").jsonObject.getValue("transcribe").jsonPrimitive.int,
                noTimestamps = noTimestamps,
                // Timestamp tokens follow <|notimestamps|>, one per 0.02 s.
                timestampBegin = noTimestamps + 1,
                maxLength = int("max_length"),
                maxInitialTimestamp = root["max_initial_timestamp_index"]?.jsonPrimitive?.int ?: 50,
                suppress = ints("suppress_tokens"),
                beginSuppress = ints("begin_suppress_tokens"),
                // "<|en|>" is stored as "en".
                languages = (root["lang_to_id"] as? JsonObject).orEmpty()
                    .mapKeys { it.key.removePrefix("<|").removeSuffix("|>") }
                    .mapValues { it.value.jsonPrimitive.int },
            )
        }
    }
}
