package app.cybetra.core

import kotlinx.coroutines.delay

/**
 * A *new* device authenticates here: email + password, a browser-approval
 * link, or an existing key.
 *
 * `deviceLabel` is the name this device is registered under when a key or
 * link is created for it.
 */
class SignIn(
    private val api: PadApi,
    private val deviceLabel: String,
) {
    /**
     * Password sign-in. Exchanges the login token for a device-scoped key and
     * returns the session carrying *that key*.
     *
     * If minting the key fails, we still sign in with the login token rather
     * than erroring.
     */
    suspend fun withPassword(email: String, password: String): Session {
        val signedIn = api.login(email.trim(), password)
        val minted = try {
            api.mintKey(signedIn.token, deviceLabel)
        } catch (e: Exception) {
            null
        }
        // If minting fails, the login token itself is returned as the session token.
        return if (minted != null) signedIn.copy(token = minted) else signedIn
    }

    /**
     * Existing-key sign-in, for people who already have one from an account.
     * The trimmed key is checked with [PadApi.me].
     */
    suspend fun withKey(key: String): Session? {
        val trimmed = key.trim()
        // A blank key is rejected before any network call.
        if (trimmed.isEmpty()) throw ApiException(400, "Paste your key")
        return api.me(trimmed)
    }

    /** Start a browser-approval link. Show the code + URL, then [awaitBrowser] it. */
    suspend fun startBrowser(): DeviceLink = api.startLink(deviceLabel)

    /**
     * Poll an approval link until the user approves it in a browser, it's gone,
     * or it expires.
     *
     * Offline polls are swallowed and retried rather than thrown.
     *
     * @return the approved session, or null if the link was gone or expired
     */
    suspend fun awaitBrowser(link: DeviceLink): Session? {
        // Clamped to at least 1 so a zero or negative interval can't poll in a tight loop.
        var interval = link.intervalSeconds.coerceAtLeast(1)
        // The deadline counts only sleep time, not request time. So with a 5-second interval and
        // 600 seconds to expiry there are at most 120 polls, and the real wait runs somewhat
        // longer.
        val deadline = link.expiresInSeconds.toLong()
        var elapsed = 0L
        while (elapsed < deadline) {
            delay(interval * 1000L)
            elapsed += interval
            val poll = try {
                api.pollLink(link.deviceCode)
            } catch (e: OfflineException) {
                // An offline poll counts as still waiting, so a dropped connection keeps polling
                // until the deadline instead of failing.
                LinkPoll.Waiting
            }
            when (poll) {
                is LinkPoll.Approved -> return poll.session
                LinkPoll.Gone -> return null
                // Each SlowDown adds one second to every later wait. Two of them turn 5 seconds
                // into 7.
                LinkPoll.SlowDown -> interval += 1
                LinkPoll.Waiting -> Unit
            }
        }
        return null
    }
}

/** A sign-in message the user can read. Never a raw error class name. */
fun Throwable.friendly(): String = when (this) {
    is OfflineException -> "Can't reach Cybetra. Check your connection."
    is ApiException -> message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
    else -> "Something went wrong. Try again."
}
