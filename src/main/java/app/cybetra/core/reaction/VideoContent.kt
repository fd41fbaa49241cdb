package app.cybetra.core.reaction

/** What the frame is showing — drives how much bitrate it's worth. */
enum class VideoContent(val bitsPerPixel: Double) {
    /**
     * These are bits per pixel per frame. Face gets the most and Final the least.
     */
    Screen(0.060),
    Face(0.085),
    Final(0.055)
}
