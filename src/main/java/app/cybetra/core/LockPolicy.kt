package app.cybetra.core

/** How long the app waits off-screen before asking for the passcode on return.
 *  Quick app-switches shouldn't prompt. */
const val AUTOLOCK_GRACE_MS = 60_000L

/** Pure decision logic for the passcode lock, driven by foreground/background events:
 *  arm when the app goes to background, and lock on return only when the absence ran
 *  at least the grace period and a passcode is set. It begins locked (`locked == true`). */
class LockPolicy(private val graceMs: Long = AUTOLOCK_GRACE_MS) {
    private var leftAt: Long? = null

    /** True while the full-screen unlock gate should cover the app. */
    var locked: Boolean = true
        private set

    /** App left the foreground; start the absence clock. */
    fun onBackground(now: Long) {
        // Not armed while the gate is already up, so backgrounding a locked app starts no clock.
        if (!locked) leftAt = now
    }

    /** App returned to the foreground. With no passcode set, locking is a no-op. Otherwise
     *  lock if the absence met or exceeded the grace period, then clear the absence clock. */
    fun onForeground(now: Long, enabled: Boolean): Boolean {
        // With no passcode, even the initial locked state is cleared, and the absence clock is
        // left as is.
        if (!enabled) {
            locked = false
            return false
        }
        val away = leftAt?.let { now - it }
        // Exactly the grace period locks: leaving at 0 and returning at 60000 with the default
        // grace locks.
        if (away != null && away >= graceMs) locked = true
        leftAt = null
        return locked
    }

    /** The user authenticated; clear the gate and disarm so an immediate return won't re-lock. */
    fun unlocked() {
        locked = false
        leftAt = null
    }
}
