package app.cybetra.core.notes

/** Why a room could not be heard. */
class CaptureError(
    val reason: Reason,
    message: String = reason.help,
) : Exception(message) {

    /**
     * Each reason's help text becomes the exception message unless another message is passed.
     */
    enum class Reason(val help: String) {
        /** Microphone access refused. */
        Denied("Microphone access is blocked. Allow it in Settings, then try again."),

        /** A capture was granted but produced nothing. */
        NoAudio("No sound was shared. Try again and allow the audio when asked."),

        /** This device cannot capture that source. */
        Unsupported("This device can't hear that. Try \u201cA talk in the room\u201d."),

        /** The capture was cancelled; there is nothing to tell the person. */
        Cancelled(""),
    }
}
