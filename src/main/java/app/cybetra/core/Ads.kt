package app.cybetra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Ad state: holds the current ad fetched from the server (null when there is none or the
 *  fetch failed), re-fetches it periodically, and reports shown/clicked (best-effort,
 *  failures are ignored). */
class Ads(
    private val api: PadApi,
    private val scope: CoroutineScope,
    private val device: String,
    private val refreshMs: Long = 10 * 60 * 1000L, // interval between re-fetches
) {
    private val _current = MutableStateFlow<AppAd?>(null)
    val current: StateFlow<AppAd?> = _current.asStateFlow()
    private val seen = HashSet<String>()
    private var started = false

    fun start() {
        // Repeat calls return here, so only one refresh loop runs.
        if (started) return
        started = true
        scope.launch {
            while (isActive) {
                // A failed fetch replaces the previous ad with null instead of keeping it. The
                // first fetch runs immediately.
                _current.value = runCatching { api.ad(device) }.getOrNull()
                delay(refreshMs)
            }
        }
    }

    /** Reports an impression at most once per ad id (dedup in memory). */
    fun shown(ad: AppAd) {
        // The set is never cleared, so a repeated id stays suppressed for this instance's
        // lifetime.
        if (!seen.add(ad.id)) return
        scope.launch { runCatching { api.adEvent(ad.id, ad.placement, "impression") } }
    }

    fun clicked(ad: AppAd) {
        scope.launch { runCatching { api.adEvent(ad.id, ad.placement, "click") } }
    }
}
