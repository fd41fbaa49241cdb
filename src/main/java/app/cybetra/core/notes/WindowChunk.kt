package app.cybetra.core.notes

// One timestamped chunk of a decoded window; times are relative to the window start.
data class WindowChunk(val start: Double, val end: Double?, val text: String)
