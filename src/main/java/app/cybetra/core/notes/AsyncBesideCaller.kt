package app.cybetra.core.notes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

/**
 * Starts [block] on the default dispatcher beside the calling coroutine. Its own supervisor keeps a
 * failure to its await, and the caller's end, by cancel or a failed start, cancels it without
 * waiting for it.
 */
internal suspend fun <T> CoroutineScope.asyncBesideCaller(block: suspend CoroutineScope.() -> T): Deferred<T> =
    async(Dispatchers.Default + SupervisorJob(), block = block)
        .also { started -> currentCoroutineContext().job.invokeOnCompletion { started.cancel() } }
