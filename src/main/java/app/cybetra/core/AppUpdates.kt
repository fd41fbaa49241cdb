package app.cybetra.core

import kotlinx.coroutines.flow.StateFlow

/**
 * Checks for and installs app updates, exposing progress as [status].
 */
interface AppUpdates {
    /**
     * A StateFlow always holds a value, so new collectors get the latest.
     */
    val status: StateFlow<UpdateStatus>
    fun check()
    fun install()
}
