package app.cybetra.ui

import app.cybetra.core.LockPolicy
import app.cybetra.platform.nowMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared lock state: lock screen + auto-lock on background. */
class AppLock(private val policy: LockPolicy = LockPolicy()) {
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /** Stamp the clock: the app is leaving the foreground. */
    fun background() {
        // Only the time is recorded here; the locked flow keeps its value until foreground asks
        // the policy.
        policy.onBackground(nowMillis())
    }

    /** On resume: the policy decides whether the app is locked. */
    fun foreground(enabled: Boolean) {
        _locked.value = policy.onForeground(nowMillis(), enabled)
    }

    /**
     * The policy is reset first, then the lock screen closes.
     */
    fun unlocked() {
        policy.unlocked()
        _locked.value = false
    }
}
