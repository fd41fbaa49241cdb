/*
 * Turns a drag on the stage into a snapped corner for the screen inset. Deltas add up in the
 * shared drag offset while the pointer moves; on release that offset is added to the box centre,
 * the corner goes to onInsetMoved and the offset returns to zero.
 */
package app.cybetra.ui.reaction

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.cybetra.core.reaction.Box
import app.cybetra.core.reaction.Corner

/**
 * Drag-to-snap for the screen clip's inset: the pointer-input handler of the stage.
 */
internal class ScreenInsetDragHandler(
    private val box: Box,
    private val w: Float,
    private val h: Float,
    private val onInsetMoved: (Corner) -> Unit,
    private val drag: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change, amount ->
                change.consume()
                drag.value += amount
            },
            onDragEnd = {
                // On release, snap to the corner nearest the dragged box's centre.
                val cx = (box.x + box.w / 2) * w + drag.value.x
                val cy = (box.y + box.h / 2) * h + drag.value.y
                drag.value = Offset.Zero
                onInsetMoved(
                    if (cy < h / 2f) {
                        // Box values are fractions of the stage, scaled by w and h: x 0.6, width
                        // 0.3 and w 1000 give a centre of 750, and a drag of -300 makes 450, under
                        // 500, so Start.
                        if (cx < w / 2f) Corner.TopStart else Corner.TopEnd
                    } else {
                        if (cx < w / 2f) Corner.BottomStart else Corner.BottomEnd
                    },
                )
            },
            onDragCancel = { drag.value = Offset.Zero },
        )
    }
}
