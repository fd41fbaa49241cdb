package app.cybetra.core

/**
 * Detects [taps] quick taps of the trigger key.
 *
 * A tap held longer than [maxHoldMs] breaks the run, a gap longer than
 * [maxGapMs] since the previous tap's release starts the count over, and
 * pressing any other key resets it.
 */
class TapTrigger(
    private val taps: Int = 4,
    private val maxHoldMs: Long = 300,
    private val maxGapMs: Long = 450,
) {
    private var count = 0
    private var downAt = -1L
    private var lastUpAt = -1L

    /** The trigger key currently held down, or null when none is. */
    private var downKey: String? = null

    /** True when the trigger key just completed [taps] quick taps. */
    fun onKey(key: String, isTrigger: Boolean, pressed: Boolean, atMs: Long): Boolean {
        // Only presses of other keys reset the run. Their releases are ignored.
        if (!isTrigger) {
            if (pressed) reset()
            return false
        }
        if (pressed) {
            // A repeat press while a tap is still held doesn't start a new one.
            if (downKey != null) return false
            // The gap runs from the last release to this press. A release at 1000 and a press at
            // 1500 gives 500 > 450, so this press becomes the first tap again.
            if (lastUpAt >= 0 && atMs - lastUpAt > maxGapMs) {
                count = 0
            }
            downKey = key
            downAt = atMs
            return false
        }
        if (downKey == null) return false // release with no matching press
        // A release of a different trigger key than the one held abandons the run.
        if (downKey != key) {
            reset()
            return false
        }
        val held = atMs - downAt
        downKey = null
        if (held > maxHoldMs) {
            reset()
            return false
        }
        count++
        lastUpAt = atMs
        // The count resets after firing, so one more tap starts a fresh run.
        if (count >= taps) {
            reset()
            return true
        }
        return false
    }

    /** Forget any taps in progress. */
    fun reset() {
        count = 0
        downAt = -1
        lastUpAt = -1
        downKey = null
    }
}
