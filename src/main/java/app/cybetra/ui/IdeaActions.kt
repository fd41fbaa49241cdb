/*
 * Bundles the pad and the callbacks a list of ideas needs. Pinning an idea dropped outside the
 * window goes to onPinAt, which always counts as Filled. Pin toggling and deletion are sent to the
 * pad, and the pending set is read live from the pad's current state on each access.
 */
package app.cybetra.ui

import app.cybetra.core.Idea
import app.cybetra.core.Pad

/** What a listed idea can do: open, pin, land outside the window, delete, and tell the user. */
class IdeaActions(
    private val pad: Pad,
    val pinnedIds: List<String>,
    val onOpen: (Idea) -> Unit,
    private val onPinAt: (Idea, Int, Int) -> Unit,
    private val onDeleted: (Idea) -> Unit,
    val onMessage: (String) -> Unit,
) {
    /** Ideas not yet synced. */
    val pendingIds: Set<String> get() = pad.state.value.pendingIds

    /** An idea dropped outside the window at screen point ([x], [y]) is pinned there. */
    fun onFill(idea: Idea, x: Int, y: Int): FillResult {
        // Hands the screen point to onPinAt and always reports Filled; this method never produces
        // Blocked.
        onPinAt(idea, x, y)
        return FillResult.Filled
    }

    /**
     * Passes the caller's current pinned value; togglePinned writes the opposite, so passing true
     * unpins the idea.
     */
    suspend fun onTogglePin(idea: Idea, pinned: Boolean) = togglePinned(pad, idea, pinned)

    /** Deletes the idea; [onDeleted] gets the one removed (it offers Undo). */
    suspend fun onDelete(idea: Idea) = deleteIdea(pad, idea, onDeleted)
}

/** What came of dropping an idea outside the window. */
sealed interface FillResult {
    /**
     * The idea was pinned at the drop point.
     */
    data object Filled : FillResult

    /** Nothing landed; [message] says why. */
    data class Blocked(val message: String) : FillResult
}

/** Flips the pinned state of [idea]. */
private suspend fun togglePinned(pad: Pad, idea: Idea, pinned: Boolean) {
    // Writes the inverse of the caller's pinned value, not the idea's stored state.
    pad.setPinned(idea.id, !pinned)
}
