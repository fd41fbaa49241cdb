package app.cybetra.core

/** No network connectivity; distinct from a logical failure. */
class OfflineException(cause: Throwable? = null) : Exception("Offline", cause)
