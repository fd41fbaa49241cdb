/*
 * Lists the three attachment kinds a message's media can carry.
 */
package app.cybetra.core

import kotlinx.serialization.Serializable

/**
 * Needed because the serializable Media class holds a MediaKind field.
 */
@Serializable
enum class MediaKind { Image, Audio, Video }
