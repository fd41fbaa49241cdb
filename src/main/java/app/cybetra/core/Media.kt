package app.cybetra.core

import kotlinx.serialization.Serializable

/** Image/audio/video attachment on a message. */
@Serializable
data class Media(val kind: MediaKind, val url: String) {
    // Anything not starting with "http" is treated as a local file.
    val isLocal: Boolean get() = !url.startsWith("http")
}
