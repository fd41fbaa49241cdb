package app.cybetra.ui

import app.cybetra.core.Idea
import app.cybetra.core.Pad

/**
 * Deletes [idea]; `onDeleted` is called only after `pad.delete` has finished,
 * and only with the idea it actually removed.
 */
private suspend fun deleteIdea(pad: Pad, idea: Idea, onDeleted: (Idea) -> Unit) {
    val deleted = pad.delete(idea.id)
    // A null result means nothing was removed, so onDeleted is skipped.
    if (deleted != null) onDeleted(deleted)
}
