package app.cybetra.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Bump `reload` only if the emitted value is this thread's own idea id. */
private class ReloadOnIdeaMatch<T>(
    private val ideaId: String,
    private val reload: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Emissions for other ideas are ignored, so their updates never bump the reload count.
        if (value == ideaId) {
            reload.intValue = reload.intValue + 1
        }
    }
}
