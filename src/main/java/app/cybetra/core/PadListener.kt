package app.cybetra.core

/** Runs after a change, with the recent ideas. */
fun interface PadListener {
    /**
     * As a fun interface, it can be written as a Kotlin lambda.
     */
    fun onPadChanged(recent: List<Idea>)
}
