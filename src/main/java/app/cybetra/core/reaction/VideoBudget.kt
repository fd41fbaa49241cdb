package app.cybetra.core.reaction

import kotlin.math.roundToInt

/**
 * Recording / export size budget — bitrate targeted by WHAT the frame shows
 * (bits-per-pixel), not by a fixed number.
 *
 * Derived from resolution × fps × bpp, clamped to fixed lower and upper bounds.
 */
object VideoBudget {
    /**
     * For example, 1280×720 at 30 fps with Screen content gives 1,658,880 bps, which is inside
     * both bounds. ffmpeg then returns "1658k" because integer division drops the remainder.
     */
    private const val FLOOR = 1_200_000
    private const val CEILING = 8_000_000

    /** Target bitrate for given dimensions/fps at the given bpp. */
    fun bitrate(width: Int, height: Int, content: VideoContent, fps: Int = 30): Int =
        (width.toDouble() * height * fps * content.bitsPerPixel)
            .roundToInt()
            .coerceIn(FLOOR, CEILING)

    /** Equivalent `-b:v` string for an ffmpeg export. */
    fun ffmpeg(width: Int, height: Int, content: VideoContent, fps: Int = 30): String =
        "${bitrate(width, height, content, fps) / 1000}k"

    /** Short-side px for the face pane. */
    const val FACE_SHORT_SIDE = 720
}
