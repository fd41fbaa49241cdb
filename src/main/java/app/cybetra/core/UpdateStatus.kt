package app.cybetra.core

/** Where in-app update has got to, independent of how it is rendered. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus

    data object Checking : UpdateStatus

    /**
     * Epoch millis, compared against the now passed to UpdateText.line.
     */
    data class UpToDate(val checkedAt: Long) : UpdateStatus

    data class Downloading(val version: String) : UpdateStatus

    /** Downloaded and ready to apply. */
    data class Ready(val version: String, val notes: String = "") : UpdateStatus

    /** Restarting now to apply it. */
    data object Installing : UpdateStatus

    /**
     * Shown after "Couldn't check: " in the status line.
     */
    data class Failed(val reason: String) : UpdateStatus

    /** Updates are handled outside the app; [by] is the line shown instead. */
    data class Managed(val by: String) : UpdateStatus
}
