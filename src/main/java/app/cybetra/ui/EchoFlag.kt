package app.cybetra.ui

/** Suspending pass-through that hands the flag back unchanged. */
private suspend fun echoFlag(flag: Boolean): Boolean = flag
