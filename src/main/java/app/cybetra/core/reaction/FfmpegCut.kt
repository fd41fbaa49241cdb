/*
 * Builds one ffmpeg command that cuts a reaction video out of up to four recorded feeds. `args`
 * registers the inputs in a fixed order so each feed's number matches its `-i` position. It passes
 * those numbers to `graph`, which returns a single `filter_complex` string ending in the labels
 * `[v]` and, when there is audio, `[a]`; `args` then maps and encodes those labels. Inside the
 * graph, the segment count sets every split and every concat, so the per-segment labels line up.
 * Video is trimmed, placed, overlaid and joined per segment, and each audio source is trimmed,
 * joined and scaled by its gain before the sources are combined.
 */
package app.cybetra.core.reaction

/**
 * Builds the `ffmpeg` arguments that cut a reaction out of its feeds.
 *
 * Each segment keeps only the feeds its layout puts on air. Full-bleed, one
 * feed fills the frame and an unused copy is dropped into a `nullsink`. Corner,
 * the other feed is overlaid on top: the screen as a scaled rectangle, the
 * camera as a masked shape on a white ring. Every segment is trimmed from its
 * own copy of each feed and the pieces are concatenated back together.
 */
object FfmpegCut {

  /**
   * @param feeds the input files and their leads
   * @param cut the segments to keep, in order
   * @param cameraInScreen passed to [ReactionLayout.of] when placing the camera
   * @param videoBitrate the `-b:v` value; defaults to [VideoBudget.ffmpeg] for the final video
   * @param inset where the screen lands when it sits in the corner
   */
  fun args(
    feeds: Feeds,
    cut: Reaction,
    width: Int,
    height: Int,
    output: String,
    mix: ReactionMix = ReactionMix(),
    cameraInScreen: Boolean = true,
    shape: CameraShape = CameraShape.Circle,
    videoBitrate: String = VideoBudget.ffmpeg(width, height, VideoContent.Final),
    inset: Inset = Inset(),
  ): List<String> {
    val args = mutableListOf("-y", "-hide_banner", "-nostdin")
    var index = 0
    // Returns the index before incrementing it, so the screen is always 0 and the optional feeds
    // shift down when an earlier one is null; with no camera, the mic becomes input 1.
    fun input(path: String): Int { args += listOf("-i", path); return index++ }
    val screen = input(feeds.screen)
    val camera = feeds.camera?.let { input(it) }
    val mic = feeds.mic?.let { input(it) }
    val sound = feeds.sound?.let { input(it) }

    args += listOf("-filter_complex",
      graph(cut, width, height, screen, camera, mic, sound, feeds, mix.clamped(), cameraInScreen, shape, inset))
    args += listOf("-map", "[v]")
    // The graph emits `[a]` only when at least one of mic or sound is present, so the audio map
    // and codec follow that same condition.
    if (mic != null || sound != null) args += listOf("-map", "[a]")
    args += listOf(
      "-c:v", "libopenh264", "-b:v", videoBitrate, "-g", "60", "-pix_fmt", "yuv420p", "-r", "30",
    )
    if (mic != null || sound != null) args += listOf("-c:a", "aac", "-b:a", "160k")
    args += listOf("-movflags", "+faststart", "-progress", "pipe:1", output)
    return args
  }

  internal fun graph(
    cut: Reaction,
    w: Int,
    h: Int,
    screen: Int,
    camera: Int?,
    mic: Int?,
    sound: Int?,
    feeds: Feeds,
    mix: ReactionMix,
    cameraInScreen: Boolean,
    shape: CameraShape,
    insetAt: Inset = Inset(),
  ): String {
    val n = cut.segments.size
    val parts = mutableListOf<String>()

    // Each feed fans out to one copy per segment, as many as the concat takes.
    fun split(input: Int, tag: String, video: Boolean, copies: Int = n) {
      // With 3 copies and tag "s" this yields "[0:v]split=3[s0][s1][s2]", one labelled copy per
      // segment.
      val outs = (0 until copies).joinToString("") { "[$tag$it]" }
      parts += "[$input:${if (video) "v" else "a"}]${if (video) "split" else "asplit"}=$copies$outs"
    }
    split(screen, "s", true)
    camera?.let { split(it, "c", true) }

    // Negative times clamp to zero: a -500 ms lead on a 200 ms start gives "0.0", and 1500 ms
    // gives "1.5".
    fun seconds(ms: Long): String = (ms.coerceAtLeast(0) / 1000.0).toString()

    /**
     * Alpha mask for a rounded square whose corner radius is `size` × the
     * shape's corner share, as `geq` per-pixel algebra (`W`/`H`/`X`/`Y` are the
     * `geq` filter's).
     */
    fun mask(size: Int): String {
      // `lte` yields 1 or 0, so the sum is true inside the central cross. Outside it, a pixel
      // stays opaque only within `r` of the nearest inner corner point. `W` and `H` are the
      // filtered frame's size, while `size` only sets `r`.
      val r = size * shape.cornerShare
      val dx = "abs(X-W/2)"
      val dy = "abs(Y-H/2)"
      return "if(lte($dx,W/2-$r)+lte($dy,H/2-$r),255," +
        "if(lte(hypot($dx-(W/2-$r),$dy-(H/2-$r)),$r),255,0))"
    }

    // Full-bleed fills the whole `w`×`h` frame; the corner screen is scaled down to the inset.
    val full = "scale=$w:$h:force_original_aspect_ratio=increase,crop=$w:$h,setsar=1"
    val inset = ReactionLayout.inset(insetAt)
    // Example: 1280 × 0.3 = 384.0 gives 384, and 385.9 truncates to 384. Sizes stay even for 4:2:0
    // chroma.
    val iw = even(w * inset.w)
    val ih = even(h * inset.h)
    val ix = (w * inset.x).toInt()
    val iy = (h * inset.y).toInt()
    // Fills and crops to the full frame first, so the corner keeps the frame's aspect, then
    // shrinks to the inset.
    val small = "scale=$w:$h:force_original_aspect_ratio=increase,crop=$w:$h," +
      "scale=$iw:$ih,setsar=1"
    // The corner camera is masked to its shape and laid on a white ring of the
    // same shape, `border` pixels larger on every side.
    val (ixMe, iyMe, side) = ReactionLayout.cameraCorner(w, h)
    val border = 6
    val me = "scale=$side:$side:force_original_aspect_ratio=increase,crop=$side:$side," +
      "format=yuva420p,geq=lum='p(X,Y)':cb='p(X,Y)':cr='p(X,Y)':a='${mask(side)}'"
    // The ring is 12 px wider than the camera, and overlaying at (`border`, `border`) leaves an
    // even 6 px ring on every side.
    val ringSide = side + border * 2
    val ring = "color=c=white:s=${ringSide}x$ringSide,format=yuva420p," +
      "geq=lum='p(X,Y)':cb='p(X,Y)':cr='p(X,Y)':a='${mask(ringSide)}'"

    // Every label carries the segment index `i`, keeping each segment's chain separate until the
    // final concat.
    cut.segments.forEachIndexed { i, seg ->
      // Each feed is trimmed with its own lead.
      val at = "trim=start=${seconds(seg.start + feeds.screenLead)}:" +
        "end=${seconds(seg.end + feeds.screenLead)},setpts=PTS-STARTPTS"
      val ct = "trim=start=${seconds(seg.start + feeds.cameraLead)}:" +
        "end=${seconds(seg.end + feeds.cameraLead)},setpts=PTS-STARTPTS"

      // Without a camera the screen stays full-bleed.
      val place = if (camera == null) Layout(Place.Full, Place.None) else {
        val placed = ReactionLayout.of(seg.focus, cameraInScreen)
        // A layout showing neither feed falls back to the full screen.
        if (placed.screen == Place.None && placed.me == Place.None) Layout(Place.Full, Place.None)
        else placed
      }

      // When only a Full feed is placed, no `top` label exists, so the background passes through
      // via `null`.
      when (place.screen) {
        Place.Full -> parts += "[s$i]$at,$full[bg$i]"
        Place.Corner -> parts += "[s$i]$at,$small[top$i]"
        // An unused copy still has to be consumed.
        Place.None -> parts += "[s$i]nullsink"
      }
      if (camera != null) when (place.me) {
        Place.Full -> parts += "[c$i]$ct,$full[bg$i]"
        Place.Corner -> {
          parts += "[c$i]$ct,$me[me$i]"
          parts += "$ring[ring$i]"
          // The masked camera sits centred on its ring.
          parts += "[ring$i][me$i]overlay=x=$border:y=$border:shortest=1[top$i]"
        }
        Place.None -> parts += "[c$i]nullsink"
      }
      val corner = when {
        // A corner screen takes precedence. A corner camera is shifted up and left by `border`, so
        // the camera itself still lands at the corner position.
        place.screen == Place.Corner -> "x=$ix:y=$iy"
        place.me == Place.Corner -> "x=${ixMe - border}:y=${iyMe - border}"
        else -> null
      }
      // Without a corner the background passes straight through.
      parts += if (corner != null) "[bg$i][top$i]overlay=$corner:shortest=1[v$i]"
        else "[bg$i]null[v$i]"
    }
    // Join the segments back into one video stream.
    parts += "${(0 until n).joinToString("") { "[v$it]" }}concat=n=$n:v=1:a=0[v]"

    val voices = mutableListOf<String>()
    // A null index adds nothing. Otherwise the source is split into n copies, each copy is trimmed
    // to its segment, and the pieces are concatenated into `[<tag>all]` at the given gain.
    fun audio(idx: Int?, tag: String, lead: Long, gain: Float) {
      idx ?: return
      split(idx, tag, false)
      cut.segments.forEachIndexed { i, seg ->
        // Each segment of this source is trimmed with the source's own lead.
        parts += "[$tag$i]atrim=start=${seconds(seg.start + lead)}:end=${seconds(seg.end + lead)}," +
          "asetpts=PTS-STARTPTS[$tag${i}t]"
      }
      parts += "${(0 until n).joinToString("") { "[$tag${it}t]" }}concat=n=$n:v=0:a=1," +
        "volume=$gain[${tag}all]"
      voices += "[${tag}all]"
    }
    audio(mic, "m", feeds.micLead, mix.voice)
    audio(sound, "p", feeds.soundLead, mix.sound)
    // With no voices nothing labelled `[a]` is produced, which matches `args` leaving audio
    // unmapped.
    when (voices.size) {
      // A single voice stays a labeled stream, so the `-map "[a]"` above stands.
      1 -> parts += "${voices[0]}anull[a]"
      // `amix` averages its inputs, so the mix is doubled back.
      2 -> parts += "${voices.joinToString("")}amix=inputs=2:duration=longest,volume=2[a]"
    }
    return parts.joinToString(";")
  }

  /**
   * `toInt` truncates and the integer division drops an odd remainder, rounding down to an even
   * number.
   */
  private fun even(v: Double): Int = v.toInt() / 2 * 2

  /**
   * Only the screen is required; a null camera, mic or sound adds no input and no branch to the
   * graph.
   */
  data class Feeds(
    val screen: String,
    val camera: String?,
    val mic: String?,
    val sound: String?,
    /** Per-feed offsets in milliseconds, added to the segment times when trimming. */
    val cameraLead: Long = 0,
    val micLead: Long = 0,
    val soundLead: Long = 0,
    val screenLead: Long = 0,
  )
}
