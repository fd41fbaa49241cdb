package app.cybetra.ui

import app.cybetra.core.Idea

/** Opens the captured idea through the given callback. */
internal class OpenIdea(private val onOpen: (Idea) -> Unit, private val idea: Idea) : () -> Unit {
    /**
     * Every call opens the idea captured at construction.
     */
    override fun invoke() = onOpen(idea)
}
