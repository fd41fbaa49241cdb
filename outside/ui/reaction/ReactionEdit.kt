package app.cybetra.ui.reaction

import app.cybetra.core.reaction.Inset
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionMix
import kotlinx.serialization.json.Json

/**
 * The cut, the mix and the inset config of a Reaction edit, in one value. Each is `@Serializable`;
 * the codec here just keeps them apart on a newline.
 */
data class ReactionEdit(
    val cut: Reaction,
    val mix: ReactionMix = ReactionMix(),
    val inset: Inset = Inset(),
) {
    /**
     * Default Json output is single-line and escapes newlines inside strings, so the three parts
     * stay separable on '\n'.
     */
    fun encode(): String = listOf(
        Json.encodeToString(Reaction.serializer(), cut),
        Json.encodeToString(ReactionMix.serializer(), mix),
        Json.encodeToString(Inset.serializer(), inset),
    ).joinToString("\n")

    companion object {
        /** Null for anything malformed or with an empty cut. */
        fun decode(text: String): ReactionEdit? = runCatching {
            // Fewer than three parts throws, and runCatching turns that into null. Parts past the
            // third are ignored.
            val parts = text.split('\n')
            val edit = ReactionEdit(
                Json.decodeFromString(Reaction.serializer(), parts[0]),
                Json.decodeFromString(ReactionMix.serializer(), parts[1]),
                Json.decodeFromString(Inset.serializer(), parts[2]),
            )
            // A well-formed edit with an empty cut still decodes to null.
            edit.takeIf { !it.cut.isEmpty() }
        }.getOrNull()
    }
}
