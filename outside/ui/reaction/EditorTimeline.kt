/*
 * Draws and drives a multi-track editing timeline in Compose: a column of track icons sits beside
 * a scrolling canvas that paints a time ruler, one row per track with a piece for each clip of the
 * cut, and an outline around the selected clip. The scroll offset is kept equal to time × pxPerMs,
 * so the fixed center line always shows the current time. Gestures never scroll directly: they
 * report a new time through onScrub and rely on the caller to pass it back as time. Three pointer
 * handlers share pxPerMs and the scroll state: one handles one-finger taps and drags, one handles
 * two-finger pinch zoom, and one handles the mouse wheel for zoom or scrub. The helpers at the end
 * turn a clip's focus into screen and camera places and their labels.
 */
package app.cybetra.ui.reaction

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.Place
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionLayout

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Zoom bounds for pinch and wheel, in px per ms: 0.008 is 8 px per second and 0.6 is 600 px per
 * second.
 */
private const val MIN_PX_PER_MS = 0.008f
private const val MAX_PX_PER_MS = 0.6f

/**
 * A layout is at most 262,142 px wide; the cut gets this much of it, the window's padding the rest.
 */
private const val MAX_CONTENT_PX = 250_000f

/**
 * A horizontally scrollable multi-track timeline over the whole [cut]: video tracks
 * show the clips' thumbnails with a place label, audio tracks show level bars. The
 * playhead is a fixed center line; the content scrolls beneath it and one finger
 * scrubs. Tap an audio track's header to mute it.
 */
@Composable
fun EditorTimeline(
    cut: Reaction,
    tracks: List<Track>,
    time: Long,
    selected: Int?,
    onScrub: (Long) -> Unit,
    onScrubStart: () -> Unit,
    onSelect: (Int?) -> Unit,
    onAudioTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used to convert dp to px outside draw scopes, such as for the initial zoom and the wheel
    // scrub step.
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Zoom in px per ms; starts at 64dp per second.
    var pxPerMs by remember { mutableFloatStateOf(with(density) { 64.dp.toPx() } / 1000f) }
    // The scroll offset in px equals the center line's time times pxPerMs, because time 0 is drawn
    // half a window in and the playhead also sits half a window in.
    val scroll = rememberScrollState()
    // Set while a drag scrub is in flight.
    var scrubbing by remember { mutableStateOf(false) }
    // The gesture handlers outlive recompositions, so they read the latest values through these.
    val currentTime by rememberUpdatedState(time)
    // At least 1 ms, so an empty cut still has a nonzero width. For example, a 20-minute cut is
    // 1,200,000 ms, so the check below caps the zoom at 250,000 / 1,200,000 ≈ 0.21 px per ms.
    val length = cut.length.coerceAtLeast(1L)
    // A long cut caps the zoom so that the timeline still fits in a layout.
    if (length * pxPerMs > MAX_CONTENT_PX) pxPerMs = MAX_CONTENT_PX / length
    // Bundled so a tap reads cut, tracks and selection from one snapshot of the latest
    // composition.
    val now by rememberUpdatedState(Triple(cut, tracks, selected))
    // The drag handler reads zoom. The pinch and wheel handlers read and write pxPerMs directly.
    val zoom by rememberUpdatedState(pxPerMs)
    val scrub by rememberUpdatedState(onScrub)
    val scrubStart by rememberUpdatedState(onScrubStart)
    val select by rememberUpdatedState(onSelect)
    val audioTap by rememberUpdatedState(onAudioTap)

    // Scrubs to [t], clamped to the current cut.
    fun moveTo(t: Long) = scrub(t.coerceIn(0L, now.first.length.coerceAtLeast(1L)))

    // Keep the moment at [time] under the center line, at the current zoom.
    LaunchedEffect(time, pxPerMs, length) {
        // Runs on each new time, zoom or length. For example, at 0.064 px per ms (64 dp per second
        // at density 1), a time of 5,000 ms scrolls to 320 px.
        scroll.scrollTo((time * pxPerMs).roundToInt())
    }

    // Row sizes shared by the header column, the canvas and the tap handler. All three stack rows
    // as a gap followed by the track's height, so they must change together.
    val rulerH = 22.dp
    val videoH = 46.dp
    val audioH = 34.dp
    val gap = 6.dp
    val headerW = 46.dp
    // For example, with one video and one audio track: 22 + 52 + 40 + 6 = 120 dp. The trailing gap
    // leaves space under the last row.
    val totalH = rulerH + (videoH + gap) * tracks.count { it is Track.Video } +
        (audioH + gap) * tracks.count { it is Track.Audio } + gap

    Row(
        modifier
            .fillMaxWidth()
            .height(totalH)
            .background(EditorColors.background),
        verticalAlignment = Alignment.Top,
    ) {
        // The header column: one icon per track; audio headers toggle mute.
        Column(Modifier.width(headerW).padding(top = rulerH)) {
            // Headers follow the tracks' order, so each one lines up with its row in the canvas.
            tracks.forEach { track ->
                val h = if (track is Track.Video) videoH else audioH
                Box(
                    Modifier.padding(top = gap).height(h).width(headerW)
                        .then(if (track is Track.Audio) Modifier.clickable { track.onToggleMute() } else Modifier)
                        .semantics {
                            // A level of exactly 0 counts as muted. Any other level is read out as
                            // audible.
                            contentDescription = if (track is Track.Audio)
                                "${track.label}. Tap to ${if (track.level == 0f) "unmute" else "mute"}."
                            else track.label
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the same level-zero test as drawAudioClip, so the icon and the dimmed
                    // waveform agree.
                    val muted = track is Track.Audio && track.level == 0f
                    Icon(
                        imageVector = if (muted) EditorIcons.volumeOff else track.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (muted) EditorColors.muted else EditorColors.text,
                    )
                }
            }
        }

        // The constraints give the window width, which sets the half-window padding and the
        // playhead position.
        BoxWithConstraints(
            Modifier
                .weight(1f)
                // Tap selects a clip, scrubs on the ruler or opens the audio controls;
                // a one-finger drag scrubs.
                .pointerInput(Unit) {
                    // The playhead sits at the middle of the window.
                    val half = size.width / 2f

                    // Turns a tap into a time using the scroll offset, then into a ruler or track
                    // row using its y. For example, with scroll 320, a 400 px window and a tap at
                    // x 250 at 0.064 px per ms, t = (320 + 250 − 200) / 0.064 ≈ 5,781 ms. Ruler
                    // taps scrub, audio rows call onAudioTap, and video rows select a clip.
                    fun tap(at: Offset) {
                        val (cut, tracks, selected) = now
                        val pxPerMs = zoom
                        val t = ((scroll.value + at.x - half) / pxPerMs).toLong()
                        val y = at.y - rulerH.toPx()
                        if (y < 0f) {
                            scrubStart()
                            moveTo(t)
                            return
                        }
                        var top = 0f
                        for (track in tracks) {
                            val h = (if (track is Track.Video) videoH else audioH).toPx() + gap.toPx()
                            // Each row's hit band includes the gap above its track, so a tap in a
                            // gap counts toward the row below it.
                            if (y >= top && y < top + h) {
                                if (track is Track.Audio) {
                                    audioTap()
                                    return
                                }
                                // Clips are treated as half-open [from, to), so a time on a shared
                                // boundary picks the later clip. A time over no clip selects
                                // nothing.
                                val clip = cut.clips.firstOrNull { t >= it.from && t < it.to }
                                // Tapping the selected clip again deselects it.
                                select(clip?.index?.takeUnless { it == selected })
                                return
                            }
                            top += h
                        }
                        // Reached only for taps below every row.
                        select(null)
                    }

                    awaitEachGesture {
                        // Setting requireUnconsumed to false lets this handler see the down even
                        // if another handler has already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The drag is measured from the time at touch down, so each move sends
                        // that start time minus the whole drag so far.
                        val from = currentTime
                        var dx = 0f
                        var dragging = false
                        while (true) {
                            val event = awaitPointerEvent()
                            // A second finger makes it a pinch, which the zoom handler owns.
                            if (event.changes.count { it.pressed } > 1) break
                            // The gesture ends if the first finger's change is missing from the
                            // event.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) {
                                // A release before the touch slop is passed counts as a tap at the
                                // down position.
                                if (!dragging) tap(down.position)
                                break
                            }
                            dx += change.positionChange().x
                            // Only horizontal movement counts toward the slop. A purely vertical
                            // swipe never starts a scrub and is handled as a tap when released.
                            if (!dragging && abs(dx) > viewConfiguration.touchSlop) {
                                dragging = true
                                scrubbing = true
                                scrubStart()
                            }
                            // For example, dragging 64 px to the right at 0.064 px per ms moves
                            // the time 1,000 ms earlier.
                            if (dragging) {
                                change.consume()
                                // Dragging right brings earlier material under the playhead.
                                moveTo(from - (dx / zoom).toLong())
                            }
                        }
                        // Cleared however the loop ends: a release, a second finger, or a lost
                        // pointer.
                        scrubbing = false
                    }
                }
                // Pinch zooms.
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Zoom applies only while two or more fingers are down. A single
                            // finger is left to the scrub handler.
                            if (event.changes.count { it.pressed } >= 2) {
                                val factor = event.calculateZoom()
                                if (factor != 1f) {
                                    // For example, spreading the fingers 1.5× at 0.064 px per ms
                                    // gives 0.096. On the next composition, the cap for long cuts
                                    // is applied again over this value.
                                    pxPerMs = (pxPerMs * factor).coerceIn(MIN_PX_PER_MS, MAX_PX_PER_MS)
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
                // Mouse wheel: vertical zooms, horizontal scrubs.
                .pointerInput(Unit) {
                    // Loops for as long as the modifier lives and acts only on scroll events.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type != PointerEventType.Scroll) continue
                            val delta = event.changes.fold(Offset.Zero) { acc, c -> acc + c.scrollDelta }
                            if (delta == Offset.Zero) continue
                            // Whichever axis moved more wins. A tie goes to zoom.
                            if (abs(delta.y) >= abs(delta.x)) {
                                // Each wheel unit changes zoom by 10%: a delta.y of 1 multiplies
                                // it by 0.9, and −1 multiplies it by 1.1.
                                pxPerMs = (pxPerMs * (1f - delta.y * 0.1f)).coerceIn(MIN_PX_PER_MS, MAX_PX_PER_MS)
                            } else {
                                scrubStart()
                                // Each horizontal wheel unit moves 48 dp of content. At density 1
                                // and 0.064 px per ms, a delta.x of 1 scrubs 750 ms later. Each
                                // step builds on the last time the caller passed in.
                                moveTo(currentTime + (with(density) { 48.dp.toPx() } * delta.x / pxPerMs).toLong())
                            }
                            // Consumed so other handlers do not act on the same wheel event.
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
        ) {
            // Half a screen of padding on either side of [0, length], so the first and
            // last frames can rest under the centered playhead.
            val half = constraints.maxWidth / 2
            // For example, a 60,000 ms cut at 0.064 px per ms is 3,840 px of content. In a 400 px
            // window, 400 px of padding is added to that.
            val contentPx = (length * pxPerMs).roundToInt()
            val padPx = half * 2
            // The canvas width in dp, which horizontalScroll uses as the scrollable extent.
            val widthDp = with(density) { (contentPx + padPx).toDp() }
            Box(Modifier.horizontalScroll(scroll), contentAlignment = Alignment.TopStart) {
                Canvas(Modifier.width(widthDp).height(totalH)) {
                    // Time 0 is drawn at half the window, matching the half used by the tap
                    // handler and the playhead.
                    val originX = half.toFloat()

                    drawRuler(originX, length, pxPerMs, rulerH.toPx(), measurer)

                    // The first row starts one gap below the ruler, stacked the same way as the
                    // header column and the tap bands.
                    var top = rulerH.toPx() + gap.toPx()
                    tracks.forEach { track ->
                        val h = (if (track is Track.Video) videoH else audioH).toPx()
                        // Every track draws a piece for each clip, so all rows share the clip
                        // boundaries. The 1 dp inset on each side leaves a 2 dp seam between
                        // neighbouring clips.
                        cut.clips.forEach { clip ->
                            val x1 = originX + clip.from * pxPerMs + 1.dp.toPx()
                            val x2 = originX + clip.to * pxPerMs - 1.dp.toPx()
                            if (x2 <= x1) return@forEach // too narrow to draw
                            when (track) {
                                is Track.Video -> drawVideoClip(track, cut, clip.from, clip.to,
                                    clip.focus, x1, x2, top, h, originX, pxPerMs, measurer)
                                is Track.Audio -> drawAudioClip(track, cut, clip.from, clip.to,
                                    x1, x2, top, h, originX, pxPerMs)
                            }
                        }
                        // Advances by the track height plus one gap, the same step the tap handler
                        // uses.
                        top += h + gap.toPx()
                    }

                    // The selected clip's outline across the video rows.
                    val sel = cut.clips.getOrNull(selected ?: -1)
                    // A null selection becomes index −1. That index, like any other outside clips,
                    // gives no outline.
                    if (sel != null) {
                        // The outline's height counts only video rows.
                        val videoRows = tracks.count { it is Track.Video }
                        val selLeft = originX + sel.from * pxPerMs
                        val selTop = rulerH.toPx() + gap.toPx() / 2
                        val selBottom = rulerH.toPx() + gap.toPx() + videoRows * (videoH + gap).toPx() - gap.toPx()
                        drawRoundRect(
                            color = Color.White,
                            topLeft = Offset(selLeft, selTop),
                            size = Size(sel.length * pxPerMs, selBottom - rulerH.toPx()),
                            cornerRadius = CornerRadius(8.dp.toPx()),
                            style = Stroke(2.5.dp.toPx()),
                        )
                    }
                }
            }
            // The fixed playhead: outside the scrolling box, so it stays centered
            // while the content moves.
            Box(
                Modifier
                    .offset { IntOffset(half - 1.dp.roundToPx(), 0) }
                    .width(2.dp).fillMaxHeight()
                    .background(Color.White),
            )
            // A 10 dp dot on the same center x caps the playhead line.
            Box(
                Modifier
                    .offset { IntOffset(half - 5.dp.roundToPx(), 0) }
                    .size(10.dp).clip(CircleShape).background(Color.White),
            )
        }
    }
}

// The time ruler above the tracks: a labelled tick every "nice" interval the current
// zoom leaves room for, with quarter ticks between.
private fun DrawScope.drawRuler(
    originX: Float,
    length: Long,
    pxPerMs: Float,
    rulerH: Float,
    measurer: androidx.compose.ui.text.TextMeasurer,
) {
    // A labelled step must span at least 56 dp. For example, at 0.064 px per ms and density 1, 500
    // ms is 32 px and 1,000 ms is 64 px, so the step is one second. Beyond five minutes, the
    // fallback step is ten minutes.
    val minPx = 56.dp.toPx()
    val steps = listOf(500L, 1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L, 5 * 60_000L)
    val step = steps.firstOrNull { it * pxPerMs >= minPx } ?: (10 * 60_000L)
    val style = TextStyle(color = EditorColors.muted, fontSize = 10.sp)

    var t = 0L
    while (t <= length) {
        val x = originX + t * pxPerMs
        drawLine(EditorColors.muted, Offset(x, rulerH - 7.dp.toPx()), Offset(x, rulerH), 1.dp.toPx())
        // Tenths are shown only for the half-second step, where whole-second labels would repeat.
        drawText(measurer, clockLabel(t, step < 1000L), Offset(x + 3.dp.toPx(), 1.dp.toPx()), style)
        // Minor ticks quarter-way.
        for (q in 1..3) {
            // For example, with a 2,000 ms step, minor ticks fall 500, 1,000 and 1,500 ms after
            // each major tick. Any past length are skipped.
            val mt = t + step * q / 4
            if (mt <= length) {
                val mx = originX + mt * pxPerMs
                drawLine(EditorColors.muted.copy(alpha = 0.35f), Offset(mx, rulerH - 4.dp.toPx()),
                    Offset(mx, rulerH), 1.dp.toPx())
            }
        }
        t += step
    }
}

// "m:ss", or "m:ss.t" with tenths.
fun clockLabel(ms: Long, tenths: Boolean = false): String {
    // For example, 83,450 ms gives 1:23, or 1:23.4 with tenths. Minutes are not wrapped into
    // hours, so 3,600,000 ms gives 60:00.
    val s = ms / 1000L
    val base = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    return if (tenths) "$base.${(ms % 1000L) / 100}" else base
}

private fun DrawScope.drawVideoClip(
    track: Track.Video,
    cut: Reaction,
    from: Long,
    to: Long,
    focus: app.cybetra.core.reaction.Focus,
    x1: Float,
    x2: Float,
    top: Float,
    h: Float,
    originX: Float,
    pxPerMs: Float,
    measurer: androidx.compose.ui.text.TextMeasurer,
) {
    // The track maps the clip's focus to a place. None switches to the hidden colors and skips the
    // thumbnails.
    val place = track.place(focus)
    val radius = CornerRadius(6.dp.toPx())
    // Background: the track's color dimmed, or the hidden color when off.
    drawRoundRect(
        if (place == Place.None) EditorColors.hidden else track.color.copy(alpha = 0.35f),
        Offset(x1, top), Size(x2 - x1, h), radius,
    )
    // Thumbnails left to right, each the frame under its left edge.
    if (place != Place.None) {
        clipRect(x1, top, x2, top + h) {
            var x = x1
            while (x < x2) {
                // The time under x is clamped into the clip, so a thumbnail that starts near the
                // clip's end still samples that clip's own last ms.
                val t = (((x - originX) / pxPerMs).toLong()).coerceIn(from, to - 1)
                // The key passed to thumb is the second value of cut.at(t) plus the track's lead.
                // A null from either call ends the strip, leaving the rest of the clip as bare
                // background.
                val snap = cut.at(t)?.second ?: break
                val thumb = track.thumb(snap + track.lead) ?: break // no thumbnail yet
                // The width keeps the thumbnail's aspect ratio at the row height, with at least 4
                // px so the loop always advances. For example, a 160×90 thumbnail in a 46 px row
                // is about 81.8 px wide.
                val w = (h * thumb.width / thumb.height.coerceAtLeast(1)).coerceAtLeast(4f)
                drawImage(
                    thumb,
                    dstOffset = IntOffset(x.roundToInt(), top.roundToInt()),
                    dstSize = androidx.compose.ui.unit.IntSize(w.roundToInt(), h.roundToInt()),
                    alpha = if (place == Place.Corner) 0.6f else 0.9f,
                )
                x += w
            }
        }
    }
    // The border is drawn after the thumbnails, so they never cover it.
    drawRoundRect(
        if (place == Place.None) EditorColors.muted.copy(alpha = 0.25f) else track.color,
        Offset(x1, top), Size(x2 - x1, h), radius, style = Stroke(1.5.dp.toPx()),
    )
    // The place badge, when the clip is wide enough for it.
    val badge = measurer.measure(track.placeLabel(focus), TextStyle(color = Color.White, fontSize = 10.sp))
    // The extra 12 dp covers the 4 dp inset and the 4 dp of padding on each side of the text. A
    // badge that would not fit is skipped.
    if (badge.size.width + 12.dp.toPx() < x2 - x1) {
        val pad = 4.dp.toPx()
        drawRoundRect(
            Color.Black.copy(alpha = 0.55f),
            Offset(x1 + pad, top + pad),
            Size(badge.size.width + pad * 2, badge.size.height.toFloat()),
            CornerRadius(pad),
        )
        drawText(badge, topLeft = Offset(x1 + pad * 2, top + pad))
    }
}

// The waveform strip for one clip: bars mirrored about the middle, scaled by the
// track's level; a muted track is drawn dimmed.
private fun DrawScope.drawAudioClip(
    track: Track.Audio,
    cut: Reaction,
    from: Long,
    to: Long,
    x1: Float,
    x2: Float,
    top: Float,
    h: Float,
    originX: Float,
    pxPerMs: Float,
) {
    // Uses the same level-zero rule as the header icon and its spoken hint.
    val muted = track.level == 0f
    val color = if (muted) EditorColors.muted.copy(alpha = 0.4f) else track.color
    drawRoundRect(color.copy(alpha = 0.22f), Offset(x1, top), Size(x2 - x1, h), CornerRadius(6.dp.toPx()))
    val mid = top + h / 2
    val barW = 2.dp.toPx()
    // Bar height follows level but never drops below 15%, so a quiet or muted track still shows
    // its shape. For example, in a 34 px row at level 0.5, the scale is (17 − 3) × 0.5 = 7 px.
    val scale = (h / 2 - 3.dp.toPx()) * track.level.coerceIn(0.15f, 1f)
    var x = x1 + barW
    // Bars step every 1.6 bar widths and stay one bar width inside each edge of the clip.
    while (x < x2 - barW) {
        val t = (((x - originX) / pxPerMs).toLong()).coerceIn(from, to - 1)
        val snap = cut.at(t)?.second ?: break
        // Uses the same key as the thumbnails. Wave values below 0.04 are raised to 0.04, so
        // silent stretches still show a thin bar.
        val v = track.wave(snap + track.lead).coerceAtLeast(0.04f) * scale
        drawLine(color, Offset(x, mid - v), Offset(x, mid + v), barW * 0.8f)
        x += barW * 1.6f
    }
}

// Where the screen and the camera sit in a clip's layout, and their labels.
internal fun screenPlace(focus: Focus, cameraInScreen: Boolean): Place =
    ReactionLayout.of(focus, cameraInScreen).screen

/**
 * Follows ReactionLayout, except for a screen-focused clip with the camera inside the screen
 * recording, which is reported as Corner.
 */
internal fun cameraPlace(focus: Focus, cameraInScreen: Boolean): Place =
    // With the camera inside the screen recording, a screen-focused clip still shows it small.
    if (cameraInScreen && focus == Focus.Screen) Place.Corner
    else ReactionLayout.of(focus, cameraInScreen).me

/**
 * The when covers every Place without an else, so any new Place needs a label here.
 */
internal fun screenPlaceLabel(focus: Focus, cameraInScreen: Boolean): String = when (screenPlace(focus, cameraInScreen)) {
    Place.Full -> "Big"
    Place.Corner -> "Small"
    Place.None -> "Hidden"
}

/**
 * Handles the in-screen case itself instead of calling cameraPlace, so the two functions must keep
 * the same condition.
 */
internal fun cameraPlaceLabel(focus: Focus, cameraInScreen: Boolean): String =
    if (cameraInScreen && focus == Focus.Screen) "Small, in the screen"
    else when (ReactionLayout.of(focus, cameraInScreen).me) {
        Place.Full -> "Big"
        Place.Corner -> "Small"
        Place.None -> "Hidden"
    }
