/*
 * Waits for a first touch, then, until every pointer lifts, multiplies the shared
 * pixels-per-millisecond scale by the pinch zoom whenever two or more pointers are pressed,
 * consuming those events.
 */
package app.cybetra.ui.reaction

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density

internal suspend fun AwaitPointerEventScope.awaitPinchZoom(
    density: Density,
    pxPerMs: MutableFloatState,
) {
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        // The Initial pass sees events before child handlers, so the pinch can consume them first.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Two or more fingers down: treat as a pinch and rescale the timeline.
        if (event.changes.count { it.pressed } >= 2) {
            val zoom = event.calculateZoom()
            if (zoom != 1f) {
                // The limits scale with density: at density 2 the value stays within 0.016 to 1.2.
                pxPerMs.floatValue =
                    (pxPerMs.floatValue * zoom).coerceIn(0.008f * density.density, 0.6f * density.density)
            }
            event.changes.forEach { it.consume() }
        }
        if (event.changes.none { it.pressed }) break
    }
}
