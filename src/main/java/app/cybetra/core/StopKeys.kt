package app.cybetra.core

/**
 * The keys that can be picked as the stop key: one of F1-F12, F9 by default.
 */
object StopKeys {
    const val DEFAULT = "F9"
    /**
     * "F1" to "F12" in order. DEFAULT is one of them.
     */
    val all: List<String> = (1..12).map { "F$it" }
}
