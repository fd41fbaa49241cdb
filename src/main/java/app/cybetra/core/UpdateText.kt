/*
 * Gives each update status its sentence, and an action label or null. The label is null while work
 * is running or updates are managed. Only `UpToDate` gets the elapsed-time suffix from `checked`.
 */
package app.cybetra.core

/** The update status as a sentence, plus the label of the action it offers, if any. */
object UpdateText {
    fun line(s: UpdateStatus, now: Long): String = when (s) {
        UpdateStatus.Idle -> "Updates install by themselves."
        UpdateStatus.Checking -> "Checking for updates…"
        is UpdateStatus.UpToDate ->
            "You're up to date${checked(s.checkedAt, now)}."

        is UpdateStatus.Downloading -> "Getting Cybetra ${s.version}…"
        is UpdateStatus.Ready ->
            "Cybetra ${s.version} is ready. It installs by itself when you're away, or now."
        UpdateStatus.Installing -> "Installing… Cybetra restarts in a moment."
        is UpdateStatus.Failed -> "Couldn't check: ${s.reason}"
        is UpdateStatus.Managed -> s.by
    }

    fun action(s: UpdateStatus): String? = when (s) {
        // These states let the user start a check again.
        UpdateStatus.Idle, is UpdateStatus.UpToDate, is UpdateStatus.Failed -> "Check for updates"
        is UpdateStatus.Ready -> "Update to ${s.version} now"
        // No action is offered while busy or when updates are managed outside the app.
        UpdateStatus.Checking, is UpdateStatus.Downloading,
        UpdateStatus.Installing, is UpdateStatus.Managed -> null
    }

    private fun checked(at: Long, now: Long): String {
        val minutes = ((now - at) / 60_000).coerceAtLeast(0)
        return when {
            // Under one minute there is no suffix, which gives "You're up to date.".
            minutes < 1 -> ""
            minutes < 60 -> " · checked $minutes min ago"
            // Hours are shown up to 48 h, so 90 min gives "1 h ago" and 3,000 min gives "2 days
            // ago".
            minutes < 60 * 48 -> " · checked ${minutes / 60} h ago"
            else -> " · checked ${minutes / (60 * 24)} days ago"
        }
    }
}
