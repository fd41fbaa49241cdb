package app.cybetra.ui

import androidx.compose.foundation.ScrollState

/** Animates [scroll] to [target] with the default animation spec. */
private suspend fun scrollTo(scroll: ScrollState, target: Int) {
    // Suspends until the animation ends; cancelling the caller stops the scroll partway.
    scroll.animateScrollTo(target)
}
