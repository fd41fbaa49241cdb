package app.cybetra.api

import app.cybetra.core.ThreadMessage
import app.cybetra.core.ThreadView
import app.cybetra.core.parseIsoMillis
import kotlinx.serialization.Serializable

/**
 * A whole conversation: its messages plus the label, "waiting on" and "watching" chips.
 * [toView] maps it to the UI model.
 */
@Serializable
internal data class ThreadDto(
    val messages: List<ThreadMessageDto> = emptyList(),
    val label: String? = null,
    val waitingFor: String? = null,
    val watchingLabel: String? = null,
    val watching: List<String> = emptyList(),
) {
    /**
     * Messages keep their received order; null chips pass through as null.
     */
    fun toView(): ThreadView = ThreadView(
        messages = messages.map {
            // A missing agent becomes an empty string, and an unreadable timestamp becomes 0 instead
            // of failing the whole mapping.
            ThreadMessage(
                id = it.id,
                from = it.from,
                agent = it.agent.orEmpty(),
                body = it.body,
                receipt = it.receipt,
                createdAt = parseIsoMillis(it.createdAt) ?: 0L,
            )
        },
        label = label,
        waitingFor = waitingFor,
        watchingLabel = watchingLabel,
        watching = watching,
    )
}
