package app.cybetra.ui

import androidx.compose.runtime.MutableState
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PublicIdea

private suspend fun forkPublicIdea(
    pad: Pad,
    card: PublicIdea,
    onForked: (Idea) -> Unit,
    forking: MutableState<Boolean>,
    forkFailed: MutableState<Boolean>,
) {
    val copy = pad.fork(card.id)
    // Cleared before onForked runs; a null copy from fork is treated as failure.
    forking.value = false
    if (copy != null) onForked(copy) else forkFailed.value = true
}
