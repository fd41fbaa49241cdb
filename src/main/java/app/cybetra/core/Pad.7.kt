package app.cybetra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * The shared pad. Its state is published through [state]. Syncs hold an
 * outer mutex, so a sync requested while another one runs waits behind it;
 * session changes inside a sync additionally take the state mutex.
 */
class Pad(
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(PadState())
    val state: StateFlow<PadState> = _state

    // Lock order is ALWAYS syncLock -> stateLock.
    private val stateLock = kotlinx.coroutines.sync.Mutex()
    private val syncLock = kotlinx.coroutines.sync.Mutex()

    private var retryJob: Job? = null
    private var firstLoadRetries = 0

    /** Full refresh: drain queued writes, then pick up anything new. */
    suspend fun sync() = syncLock.withLock {
        // Without a session, syncState stays unchanged and no retry is scheduled.
        val token = _state.value.session?.token ?: return@withLock
        _state.update { it.copy(syncState = SyncState.Syncing) }
        val result = try {
            flush(token)
            refresh(token)
            SyncState.Idle
        } catch (e: OfflineException) {
            SyncState.Offline
        } catch (e: ApiException) {
            if (e.status == 401) {
                // Unauthorized: forget the stored session.
                stateLock.withLock {
                    secrets.clear()
                    _state.update { it.copy(session = null) }
                }
            }
            // Any other API error also ends as Idle.
            SyncState.Idle
        }
        _state.update { it.copy(syncState = result) }
        retryFirstLoad()
    }

    /**
     * While a session exists but the first load has not landed, schedule
     * another sync with exponential backoff (capped at 30 s, at most 6
     * attempts). Otherwise reset the attempt counter.
     */
    private fun retryFirstLoad() {
        val now = _state.value
        if (now.session == null || now.loaded) {
            firstLoadRetries = 0
            return
        }
        // After six scheduled retries no more are scheduled until a load lands or the session goes
        // away and resets the count.
        if (firstLoadRetries >= 6) return // give up
        // Delays run 2, 4, 8 and 16 s, then 32 s and 64 s are both capped to 30 s.
        val delayMs = (2000L shl firstLoadRetries).coerceAtMost(30_000)
        firstLoadRetries++
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            sync()
        }
    }

}
