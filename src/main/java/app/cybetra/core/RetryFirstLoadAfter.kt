/*
 * Suspends for wait milliseconds, then asks the pad for a sync through requestSync.
 */
package app.cybetra.core

import kotlinx.coroutines.delay

internal suspend fun Pad.retryFirstLoadAfter(wait: Long) {
    delay(wait)
    requestSync()
}
