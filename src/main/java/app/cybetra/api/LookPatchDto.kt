/*
 * Serializable appearance settings payload; decoding needs appearance and privateMode, while
 * brandTheme may be missing and becomes null.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal data class LookPatchDto(
    val appearance: String,
    val brandTheme: String? = null,
    val privateMode: Boolean,
)
