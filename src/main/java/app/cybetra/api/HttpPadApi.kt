package app.cybetra.api

import app.cybetra.core.ColorMode
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.ktor.http.headersOf
import io.ktor.utils.io.ByteReadChannel

/**
 * Lowercase names sent for each ColorMode. The `when` has no else branch, so adding a ColorMode
 * value stops compiling until it gets a name here.
 */
private val ColorMode.wire: String
    get() = when (this) {
        ColorMode.System -> "system"
        ColorMode.Light -> "light"
        ColorMode.Dark -> "dark"
    }


/**
 * Builds a multipart `file` part from [bytes], which are read lazily when the part is sent.
 * Any `"` / CR / LF in [fileName] is stripped before use in the header value, so a hostile name
 * can't break the header.
 */
internal fun filePart(bytes: ByteArray, mime: String, fileName: String): PartData =
    PartData.BinaryChannelItem(
        provider = { ByteReadChannel(bytes) },
        partHeaders = headersOf(
            HttpHeaders.ContentDisposition to listOf(
                "form-data; name=\"file\"; filename=\"${fileName.replace("\"", "").replace("\r", "").replace("\n", "")}\"",
            ),
            HttpHeaders.ContentType to listOf(mime),
        ),
    )
