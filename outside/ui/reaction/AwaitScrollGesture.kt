/*
 * Turns scroll-wheel events into timeline changes in an endless loop. With Ctrl held, the wheel
 * rescales the shared pixels-per-millisecond value. Otherwise the dominant scroll axis becomes a
 * time offset from currentTime, which is passed to moveTo after scrubStart runs. Each handled
 * scroll event is consumed.
 */
package app.cybetra.ui.reaction

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.cybetra.core.reaction.Reaction
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitScrollGesture(
    density: Density,
    pxPerMs: MutableFloatState,
    scrubStart: State<() -> Unit>,
    currentTime: State<Long>,
    scrub: State<(Long) -> Unit>,
    now: State<Triple<Reaction, List<Track>, Int>>,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val delta = change.scrollDelta
        if (event.keyboardModifiers.isCtrlPressed) {
            // Ctrl + wheel zooms the timeline instead of scrolling it.
            val factor = if (delta.y < 0f) 1.15f else 1f / 1.15f
            pxPerMs.floatValue =
                (pxPerMs.floatValue * factor).coerceIn(0.008f * density.density, 0.6f * density.density)
        } else {
            val along = if (abs(delta.x) > abs(delta.y)) delta.x else delta.y
            val movePx = along * 48.dp.toPx()
            scrubStart.value.invoke()
            // For example, a delta of 1 at density 2 is 96 px, which at 0.1 px per ms is 960 ms
            // past currentTime.
            moveTo(scrub, now, currentTime.value + (movePx / pxPerMs.floatValue).toLong())
        }
        event.changes.forEach { it.consume() }
    }
}
