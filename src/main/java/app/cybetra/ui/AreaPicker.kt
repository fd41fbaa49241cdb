/*
 * Shows a screenshot scaled to fit the screen, with a draggable frame over it, and reports the
 * framed area or a cancel. The frame lives in one state value, `area`, whose edges are multiplied
 * by the displayed width and height, so they are held as fractions of the image rather than
 * pixels. Drags change `area` through `resized` or `moved`, and the canvas redraws from it. The
 * buttons and keys read the same value, so what is kept is always what is drawn. `PickerButton`
 * styles the two buttons.
 */
package app.cybetra.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Area

/**
 * Lets the user frame the part of a screenshot to keep.
 *
 * Dragging near a corner resizes the frame; dragging anywhere else moves it.
 * "Whole screen" cancels.
 *
 * From the keyboard: Enter keeps the area, Escape or Back cancels.
 */
@Composable
fun AreaPicker(shot: ImageBitmap, onKeep: (Area) -> Unit, onCancel: () -> Unit) {
    // Starts at `Area.Start` on each first composition and survives recompositions but not leaving
    // the picker.
    var area by remember { mutableStateOf(Area.Start) }
    val requester = remember { FocusRequester() }
    // Focus is needed for the key handler below to receive keys; a failure to take focus is caught
    // rather than thrown.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    Column(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(requester).focusable()
            .onKeyEvent {
                // Only key-down events act, so one press keeps or cancels once instead of again on
                // release.
                if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (it.key) {
                    Key.Enter, Key.NumPadEnter -> { onKeep(area); true }
                    Key.Escape, Key.Back -> { onCancel(); true }
                    else -> false
                }
            },
    ) {
        Text(
            "Drag the frame around what to keep",
            color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 10.dp).padding(horizontal = 16.dp),
        )

        // Fit the screenshot to the space we have, keeping its aspect.
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            val density = LocalDensity.current
            val roomW = with(density) { maxWidth.toPx() }
            val roomH = with(density) { maxHeight.toPx() }
            // The smaller ratio keeps the whole image visible: a 1080x2400 shot in 1000x1600 px of
            // room gives min(0.926, 0.667) = 0.667, so it is drawn at 720x1600.
            val scale = minOf(roomW / shot.width, roomH / shot.height)
            val w = shot.width * scale
            val h = shot.height * scale

            // The box is exactly the fitted size, so the image's FillBounds stretch does not
            // distort it and canvas coordinates line up with image pixels.
            Box(Modifier.size(with(density) { w.toDp() }, with(density) { h.toDp() })) {
                Image(
                    bitmap = shot, contentDescription = "Your screenshot",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
                )

                // Which corner, if any, is being dragged right now?
                var grabbed by remember { mutableStateOf<Area.Corner?>(null) }
                // A touch must start within 36 dp of a corner to grab it; at a density of 2 that
                // is 72 px, so a press 50 px from the nearest corner resizes and one 80 px away
                // moves the frame.
                val reach = with(density) { 36.dp.toPx() }
                // Rebuilt only when the display size or reach changes; `area` and `grabbed` are
                // read through their state, so the handler still sees their latest values.
                val handler = remember(w, h, reach) {
                    PointerInputEventHandler {
                        // Drag deltas are divided by the displayed size to become fractions: a 36
                        // px drag across a 720 px wide image gives dx = 0.05.
                        detectDragGestures(
                            onDragStart = { at ->
                                fun distance(c: Offset) = (c - at).getDistance()
                                val corners = listOf(
                                    Area.Corner.TopLeft to Offset(area.left * w, area.top * h),
                                    Area.Corner.TopRight to Offset(area.right * w, area.top * h),
                                    Area.Corner.BottomLeft to Offset(area.left * w, area.bottom * h),
                                    Area.Corner.BottomRight to Offset(area.right * w, area.bottom * h),
                                )
                                val nearest = corners.minByOrNull { distance(it.second) }
                                grabbed = nearest?.takeIf { distance(it.second) < reach }?.first
                            },
                            onDragEnd = { grabbed = null },
                            onDrag = { change, drag ->
                                change.consume()
                                val dx = drag.x / w
                                val dy = drag.y / h
                                area = grabbed?.let { area.resized(it, dx, dy) } ?: area.moved(dx, dy)
                            },
                        )
                    }
                }

                // Keying on w and h restarts gesture detection when the layout size changes, so
                // old sizes are never used to scale drags.
                Canvas(
                    Modifier.fillMaxSize()
                        .semantics { contentDescription = "Area to keep" }
                        .pointerInput(w, h, handler),
                ) {
                    // The dimmed surround is drawn as four rectangles rather than one layer so the
                    // framed area itself stays undarkened.
                    val dim = Color.Black.copy(alpha = 0.55f)
                    val l = area.left * size.width; val t = area.top * size.height
                    val r = area.right * size.width; val b = area.bottom * size.height
                    // The top and bottom strips span the full width; the side strips only span
                    // from t to b, so no region is dimmed twice.
                    drawRect(dim, Offset.Zero, Size(size.width, t))                       // top
                    drawRect(dim, Offset(0f, b), Size(size.width, size.height - b))       // bottom
                    drawRect(dim, Offset(0f, t), Size(l, b - t))                          // left
                    drawRect(dim, Offset(r, t), Size(size.width - r, b - t))              // right
                    drawRect(Color.White, Offset(l, t), Size(r - l, b - t), style = Stroke(2.dp.toPx()))
                    // Corner grips.
                    val grip = 10.dp.toPx()
                    // Same corner order as the drag hit-test, drawn at each edge crossing.
                    for (c in arrayOf(Offset(l, t), Offset(r, t), Offset(l, b), Offset(r, b))) {
                        drawCircle(Color.White, grip, c)
                    }
                }
            }
        }

        // Caps the button row at 520 dp so buttons stay a sensible width on wide screens.
        Row(
            Modifier.align(Alignment.CenterHorizontally).widthIn(max = 520.dp).fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights split the row evenly between the two buttons.
            PickerButton("Whole screen", primary = false, Modifier.weight(1f)) { onCancel() }
            PickerButton("Keep this area", primary = true, Modifier.weight(1f)) { onKeep(area) }
        }
    }
}

/**
 * Draws a pill-shaped text button; `primary` switches between accent colours and a translucent
 * white.
 */
@Composable
private fun PickerButton(label: String, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = PadTheme.colors
    // Clipping before the background gives the rounded fill, and padding inside `clickable` makes
    // the whole padded pill respond to taps.
    Text(
        label,
        modifier = modifier.clip(RoundedCornerShape(50))
            .background(if (primary) c.accent else Color.White.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(vertical = 14.dp),
        color = if (primary) c.onAccent else Color.White,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
    )
}
