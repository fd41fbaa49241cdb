package app.cybetra.core.notes

/** A running capture. [stop] ends it. */
interface Capture {
    /**
     * Ends the capture this object stands for.
     */
    fun stop()
}
