package app.cybetra.core

import kotlinx.serialization.Serializable

/** One media item attached to an idea. */
@Serializable
data class Attachment(
    val kind: MediaKind,
    /** Path of the media file. */
    val path: String,
    val mime: String,
    /** The URL this was uploaded to, if any. */
    val uploadedUrl: String? = null,
)
