package app.cybetra.ui

import app.cybetra.core.Idea
import app.cybetra.core.MediaKind

/** Narrows the pad to the ideas that carry what you're after. */
enum class Filter(val label: String) {
    All("All"), Photos("Photos"), Voice("Voice notes");

    /**
     * An idea carrying both images and audio matches Photos and Voice alike.
     */
    fun matches(idea: Idea): Boolean = when (this) {
        All -> true
        Photos -> idea.media.any { it.kind == MediaKind.Image }
        Voice -> idea.media.any { it.kind == MediaKind.Audio }
    }
}
