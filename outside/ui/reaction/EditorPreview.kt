package app.cybetra.ui.reaction

import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionMix

/**
 * The editor's window onto the player, named for what the editor needs of it.
 */
internal interface EditorPreview {
    /**
     * Only keepInStep, sleep and wake have default bodies; every implementation must supply these
     * members.
     */
    val ended: Boolean
    fun setCut(cut: Reaction, at: Long)
    fun setMix(mix: ReactionMix)
    fun position(): Long

    fun seekTo(t: Long)

    fun play()
    fun pause()

    /** Hook for keeping the sources in step; does nothing by default. */
    fun keepInStep() {}

    /** Hook for when the editor goes to sleep; does nothing by default. */
    fun sleep() {}

    /** Hook for waking at [at]; does nothing by default. */
    fun wake(at: Long) {}
}
