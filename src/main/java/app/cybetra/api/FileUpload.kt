package app.cybetra.api

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.ByteReadChannel
import java.io.File

/**
 * Streams the file at [path] with the given [mime] type and declares the file's length as the
 * content length.
 */
internal fun fileUploadBody(path: String, mime: String): OutgoingContent {
    val file = File(path)
    return object : OutgoingContent.ReadChannelContent() {
        override val contentType: ContentType = ContentType.parse(mime)
        // The length is read once, when this body is built. A missing file gives length 0.
        override val contentLength: Long = file.length()

        // Each call opens a new channel from the start of the file.
        override fun readFrom(): ByteReadChannel = file.readChannel()
    }
}
