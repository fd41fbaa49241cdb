/*
 * Serializable wrapper that carries a single NoticeDto under the notice field.
 */
package app.cybetra.api

import kotlinx.serialization.Serializable

@Serializable
internal class ReplyDto(val notice: NoticeDto)
