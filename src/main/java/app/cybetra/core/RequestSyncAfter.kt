/*
 * Runs sync on the pad after an optional pause; a delay of zero or less skips the wait.
 */
package app.cybetra.core

import kotlinx.coroutines.delay

internal suspend fun Pad.requestSyncAfter(delayMs: Long) {
    if (delayMs > 0) delay(delayMs)
    sync()
}
