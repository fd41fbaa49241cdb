package app.cybetra.core.speech

/** Uses [own] when [useOwn] says so or the phone's speech is missing or unavailable; otherwise the phone's. */
class ChosenSpeech(
    private val own: SystemSpeech,
    private val phone: SystemSpeech?,
    private val useOwn: () -> Boolean,
) : SystemSpeech {

    /**
     * Chosen again on every call, so available and listen can disagree if useOwn or the phone's
     * availability changes between them.
     */
    private fun engine() =
        if (phone != null && (useOwn() || !phone.available)) own else phone ?: own

    override val available: Boolean get() = engine().available

    override suspend fun listen(listener: SystemSpeech.Listener): SystemSpeech.Session? =
        engine().listen(listener)
}
