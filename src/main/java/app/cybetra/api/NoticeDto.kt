/*
 * Serializable notice tied to an idea; body defaults to empty when missing on decode.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable internal class NoticeDto(
    val ideaId: String,
    val title: String,
    val body: String = "",
    val tag: String,
)
