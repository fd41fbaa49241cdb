/*
 * Implements the PadApi operations as JSON requests against origin, mapping each reply into core
 * types. Most methods build a path and an optional DTO body and go through call, which requires a
 * 2xx status and unwraps the envelope's data, or through raw, which returns status and text so the
 * method can read codes such as 202, 410 or 404 itself. Both routes, and the two upload methods
 * that build their own multipart or streamed bodies, end in send, which turns failures to reach
 * the server into OfflineException. Non-2xx replies become ApiException, with the message taken
 * from errorOf.
 */
package app.cybetra.api

import app.cybetra.core.ApiException
import app.cybetra.core.AppAd
import app.cybetra.core.Appearance
import app.cybetra.core.BlockedPerson
import app.cybetra.core.ColorMode
import app.cybetra.core.DesktopChoice
import app.cybetra.core.DesktopReport
import app.cybetra.core.DeviceLink
import app.cybetra.core.Idea
import app.cybetra.core.LinkPoll
import app.cybetra.core.ListenResult
import app.cybetra.core.OfflineException
import app.cybetra.core.PadApi
import app.cybetra.core.PublicIdea
import app.cybetra.core.PublicPage
import app.cybetra.core.RelayMessage
import app.cybetra.core.Replies
import app.cybetra.core.ReplyNotice
import app.cybetra.core.Session
import app.cybetra.core.ThreadView

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart

import java.util.concurrent.CancellationException

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.ktor.http.headersOf
import io.ktor.utils.io.ByteReadChannel

/**
 * Maps each ColorMode to the string setAppearance sends as appearance; the when has no else
 * branch, so adding a ColorMode value stops compiling until it gets a wire string here.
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


/**
 * The [PadApi] over HTTP, on whatever Ktor engine ([HttpClient]) the caller supplies.
 */
class HttpPadApi(
    override val origin: String = DEFAULT_ORIGIN,
    engineClient: HttpClient,
) : PadApi {

    // One lenient codec for every request and reply. Unknown reply keys are skipped, so new server
    // fields don't break decoding. With explicitNulls off, null properties are left out of encoded
    // bodies and missing nullable fields decode as null, which the ifEmpty { null } and takeIf
    // calls below rely on.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // Derives this API's own client from the supplied engine client; per-request timeout blocks in
    // upload, uploadVideo, replies and relayMessages override the defaults set here.
    private val http = engineClient.config {
        // With this off, Ktor does not throw on 4xx/5xx, so send can read every status and body
        // and raw callers can branch on codes.
        expectSuccess = false // we read the body too; errors are decoded by hand
        // Default deadlines, so a hung request fails instead of waiting forever.
        install(HttpTimeout) {
            // 8 s to open a connection.
            connectTimeoutMillis = 8_000
            // 15 s for a whole request unless the request sets its own; a 50 s long poll in
            // replies would exceed this, which is why it raises its own limit.
            requestTimeoutMillis = 15_000
        }
    }

    // Session keeps the token passed in, not one from the reply; a null email or username becomes
    // an empty string.
    override suspend fun me(token: String): Session {
        val me = json.decodeFromJsonElement<MeDto>(call(Get, "/api/v1/me", token))
        return Session(token = token, email = me.user.email.orEmpty(), username = me.user.username.orEmpty())
    }

    override suspend fun login(email: String, password: String): Session {
        // Sent without a token, since this is what obtains one.
        return json.decodeFromJsonElement<TokenDto>(call(Post, "/api/v1/auth/login", body = LoginDto(email, password))).toSession()
    }

    // The jwt is sent as the bearer credential, and the reply's token string is returned as the
    // new key.
    override suspend fun mintKey(jwt: String, name: String): String =
        json.decodeFromJsonElement<MintedDto>(call(Post, "/api/v1/auth/tokens", jwt, NameDto(name))).token

    override suspend fun startLink(clientName: String): DeviceLink {
        // No token: linking runs before the device is signed in.
        val link = json.decodeFromJsonElement<LinkDto>(call(Post, "/api/v1/auth/device", body = ClientDto(clientName)))
        // verifyUrl is origin joined to the server's relative path, so it points at whichever
        // origin this instance was built with.
        return DeviceLink(
            deviceCode = link.deviceCode,
            userCode = link.userCode,
            verifyUrl = origin + link.verifyPath,
            intervalSeconds = link.interval,
            expiresInSeconds = link.expiresIn,
        )
    }

    // Uses raw because the in-between states arrive as non-2xx statuses that call would throw on.
    override suspend fun pollLink(deviceCode: String): LinkPoll {
        // Only the 200 branch reads the body as an envelope; any unlisted status, including other
        // 2xx codes, throws ApiException.
        val (status, text) = raw(Post, "/api/v1/auth/device/poll", null, DeviceCodeDto(deviceCode))
        return when (status) {
            200 -> LinkPoll.Approved(json.decodeFromJsonElement<TokenDto>(envelope(text)).toSession())
            202 -> LinkPoll.Waiting
            410 -> LinkPoll.Gone
            429 -> LinkPoll.SlowDown
            else -> throw ApiException(status, errorOf(text))
        }
    }

    // Always asks for page 1. q is sent only when query is non-blank, and semantic only when true.
    // For example, query "  " with semantic false sends just limit and page.
    override suspend fun list(token: String, query: String?, limit: Int, semantic: Boolean): List<Idea> =
        json.decodeFromJsonElement<List<IdeaDto>>(
            call(Get, "/api/v1/ideas", token, block = {
                parameter("limit", limit)
                parameter("page", 1)
                if (!query.isNullOrBlank()) parameter("q", query)
                if (semantic) parameter("semantic", "true")
            }),
        ).map { it.toIdea() }

    // An empty images list becomes null and a null voiceUrl stays null; the json config then drops
    // both keys from the body instead of sending [] or null.
    override suspend fun create(token: String, body: String, app: String, images: List<String>, voiceUrl: String?): Idea =
        json.decodeFromJsonElement<IdeaDto>(
            call(Post, "/api/v1/ideas", token, CreateDto(body, trigger = TriggerDto(app), images = images.ifEmpty { null }, voiceNoteUrl = voiceUrl)),
        ).toIdea()

    // Calls send directly rather than raw, because encode accepts only the registered JSON DTOs
    // and this body is multipart.
    override suspend fun upload(token: String, bytes: ByteArray, mime: String, fileName: String): String {
        val (status, text) = send {
            http.request {
                url(origin + "/api/v1/uploads")
                method = Post
                header("Accept", "application/json")
                // Always authenticated, unlike raw, where the token may be null.
                header("Authorization", "Bearer $token")
                // Audio runs minutes long, so give it minutes to land.
                timeout { requestTimeoutMillis = if (mime.startsWith("audio/")) 900_000 else 120_000 }
                // The multipart body holds a single part named file, built by filePart.
                setBody(MultiPartFormDataContent(listOf(filePart(bytes, mime, fileName))))
            }
        }
        // Same status rule as call, but checked here because this path skips call.
        if (status !in 200..299) throw ApiException(status, errorOf(text))
        return json.decodeFromJsonElement<UploadDto>(envelope(text)).url
    }

    // Streams the file from disk through fileUploadBody instead of holding it in memory as upload
    // does with its byte array.
    override suspend fun uploadVideo(token: String, path: String, mime: String): String {
        val (status, text) = send {
            http.request {
                url(origin + "/api/v1/uploads/video")
                method = Post
                header("Accept", "application/json")
                header("Authorization", "Bearer $token")
                // Large files: allow up to an hour.
                timeout { requestTimeoutMillis = 3_600_000 }
                // The file's length is read when the body is built, so it is the declared content
                // length.
                setBody(fileUploadBody(path, mime))
            }
        }
        if (status !in 200..299) throw ApiException(status, errorOf(text))
        return json.decodeFromJsonElement<UploadDto>(envelope(text)).url
    }

    // Reads the same endpoint as me but decodes the appearance fields from it.
    override suspend fun appearance(token: String): Appearance =
        json.decodeFromJsonElement<LookDto>(call(Get, "/api/v1/me", token)).toAppearance()

    // The result body, if any, is unwrapped and discarded; only a failure status matters.
    override suspend fun setAppearance(token: String, appearance: Appearance) {
        call(
            Patch, "/api/v1/me", token,
            LookPatchDto(
                appearance = appearance.mode.wire,
                // "device" is local vocabulary, the wire's palette is null for it.
                brandTheme = appearance.palette.takeIf { it != DEVICE_PALETTE },
                privateMode = appearance.privateMode,
            ),
        )
    }

    // Anonymous request. A null ad field in the reply gives null, meaning there is no ad to show.
    override suspend fun ad(device: String): AppAd? =
        json.decodeFromJsonElement<AdEnvelope>(
            call(Get, "/api/v1/ads", block = { parameter("device", device) }),
        ).ad

    // Fire-and-forget: raw ignores the status, so only an unreachable server throws here.
    override suspend fun adEvent(creativeId: String, placement: String, type: String) {
        raw(Post, "/api/v1/ads/event", null, AdEventDto(creativeId, placement, type))
    }

    override suspend fun deleteAccount(token: String) {
        // The fixed confirmation word travels in the body alongside the bearer token.
        call(Delete, "/api/v1/me", token, ConfirmDto("DELETE"))
    }

    // The status is ignored, so an already-invalid token does not throw; only a failure to reach
    // the server does.
    override suspend fun revoke(token: String) {
        raw(Delete, "/api/v1/auth/tokens/current", token, null)
    }

    // The id is path-encoded so a slash or other reserved character in it can't change the route.
    override suspend fun update(token: String, id: String, body: String): Idea =
        json.decodeFromJsonElement<IdeaDto>(
            call(Patch, "/api/v1/ideas/${id.encodeURLPathPart()}", token, BodyDto(body)),
        ).toIdea()

    // Same PATCH endpoint as update and setVisibility; only the DTO, and so the field changed,
    // differs.
    override suspend fun setStatus(token: String, id: String, status: String) {
        call(Patch, "/api/v1/ideas/${id.encodeURLPathPart()}", token, StatusDto(status))
    }

    // The token may be null, in which case raw sends no Authorization header. The query is built
    // into the path by hand: sort is URL-encoded, and page is an Int so needs no encoding.
    override suspend fun publicFeed(token: String?, sort: String, page: Int): PublicPage {
        val q = "/api/v1/public/feed?sort=${sort.encodeURLParameter()}&page=$page"
        val feed = json.decodeFromJsonElement<FeedDto>(call(Get, q, token))
        return PublicPage(feed.ideas.map { it.toPublic() }, feed.hasMore)
    }

    // Like is POST and unlike is DELETE on the same path; the reply carries the card's updated
    // state.
    override suspend fun like(token: String, id: String, liked: Boolean): PublicIdea {
        return json.decodeFromJsonElement<CardDto>(
            call(if (liked) Post else Delete, "/api/v1/public/feed/${id.encodeURLPathPart()}/like", token),
        ).toPublic()
    }

    override suspend fun report(token: String, id: String, reason: String, note: String?) {
        call(Post, "/api/v1/public/feed/${id.encodeURLPathPart()}/report", token, ReportDto(reason, note))
    }

    // POST blocks and DELETE unblocks; the reply body is not read.
    override suspend fun block(token: String, userId: String, blocked: Boolean) {
        call(if (blocked) Post else Delete, "/api/v1/users/${userId.encodeURLPathPart()}/block", token)
    }

    // Only the people list from the reply is kept, copied field by field into BlockedPerson.
    override suspend fun blocked(token: String): List<BlockedPerson> =
        json.decodeFromJsonElement<BlocksDto>(call(Get, "/api/v1/me/blocks", token)).people.map {
            BlockedPerson(it.id, it.name, it.username, it.avatar)
        }

    // Returns the new idea the server created from the forked one.
    override suspend fun fork(token: String, id: String): Idea =
        json.decodeFromJsonElement<IdeaDto>(
            call(Post, "/api/v1/ideas/${id.encodeURLPathPart()}/fork", token),
        ).toIdea()

    override suspend fun setVisibility(token: String, id: String, visibility: String) {
        call(Patch, "/api/v1/ideas/${id.encodeURLPathPart()}", token, VisibilityDto(visibility))
    }

    // seen=1 is added only when seen is true; otherwise the path has no query string.
    override suspend fun thread(token: String, id: String, seen: Boolean): ThreadView =
        json.decodeFromJsonElement<ThreadDto>(
            call(Get, "/api/v1/ideas/${id.encodeURLPathPart()}/thread${if (seen) "?seen=1" else ""}", token),
        ).toView()

    override suspend fun reply(token: String, id: String, body: String) {
        call(Post, "/api/v1/ideas/${id.encodeURLPathPart()}/thread", token, BodyDto(body))
    }

    override suspend fun replies(token: String, after: String?, waitSeconds: Int, client: String): Replies {
        // Clamps the server-side wait: for example -5 becomes 0 and 120 becomes 50.
        val wait = waitSeconds.coerceIn(0, 50)
        // The client name is always sent; after is added only when a cursor exists.
        val q = "/api/v1/threads?replies=1&wait=$wait&client=${client.encodeURLParameter()}" +
            (after?.let { "&after=${it.encodeURLParameter()}" } ?: "")
        val out = json.decodeFromJsonElement<RepliesDto>(
            call(Get, q, token, block = { timeout { requestTimeoutMillis = (wait + 15) * 1000L; socketTimeoutMillis = (wait + 15) * 1000L } }),
        )
        // If the server sends no cursor, the caller's own after is returned, so the next poll
        // resumes from the same point instead of from the start.
        return Replies(out.replies.map { ReplyNotice(it.notice.ideaId, it.notice.title, it.notice.body, it.notice.tag) }, out.cursor ?: after)
    }

    override suspend fun relayMessages(token: String, desktop: DesktopReport?): List<RelayMessage> =
        json.decodeFromJsonElement<RelayDto>(
            call(Get, "/api/v1/relay/events", token, block = {
                desktop?.let {
                    // The device fields are sent only when a desktop report is given; without one
                    // the request carries no query parameters.
                    parameter("device", it.deviceId)
                    parameter("name", it.name)
                    parameter("os", it.os)
                    // Agents are joined with commas, so ["a", "b"] is sent as a,b.
                    parameter("agents", it.agents.joinToString(","))
                }
                // long poll: give the server 40 seconds to answer
                timeout { requestTimeoutMillis = 40_000; socketTimeoutMillis = 40_000 }
            }),
        ).messages.map { RelayMessage(it.id, it.kind, it.ideaId, it.agent) }

    // A null deviceId or ideaId is left out of the JSON body by the json config.
    override suspend fun listen(token: String, deviceId: String?, ideaId: String?): ListenResult {
        val plan = json.decodeFromJsonElement<ListenPlanDto>(
            call(Post, "/api/v1/relay/listen", token, ListenDto(deviceId, ideaId)),
        )
        return ListenResult(
            outcome = plan.outcome,
            message = plan.message,
            desktops = plan.desktops.map { DesktopChoice(it.deviceId, it.name, it.agent, it.label) },
        )
    }

    // Uses raw so it can accept 404 alongside 2xx.
    override suspend fun delete(token: String, id: String) {
        val (status, text) = raw(Delete, "/api/v1/ideas/${id.encodeURLPathPart()}", token, null)
        // 404 counts as success: the idea is already gone
        if (status !in 200..299 && status != 404) throw ApiException(status, errorOf(text))
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  Plumbing
    // ────────────────────────────────────────────────────────────────────────────

    /** A request that returns the inner `data` of the success envelope, or throws [ApiException]. */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        token: String? = null,
        body: Any? = null,
        block: HttpRequestBuilder.() -> Unit = {},
    ): JsonElement {
        // Every non-2xx status throws here, so callers of call only ever see decoded success data.
        val (status, text) = raw(method, path, token, body, block)
        if (status !in 200..299) throw ApiException(status, errorOf(text))
        // envelope throws ApiException(502) if a 2xx body isn't a JSON object.
        return envelope(text)
    }

    /** A request that hands back the status and body whatever they are, for the bodies an error means something about. */
    private suspend fun raw(
        method: HttpMethod,
        path: String,
        token: String?,
        body: Any?,
        block: HttpRequestBuilder.() -> Unit = {},
    ): Pair<Int, String> =
        send {
            // Each request resolves path against origin, so paths must start with a slash.
            http.request {
                url(origin + path)
                this.method = method
                header("Accept", "application/json")
                // The Authorization header is added only when a token is given; anonymous calls
                // send none.
                token?.let { header("Authorization", "Bearer $it") }
                // A null body means no Content-Type header and no body; encode throws for any body
                // type it doesn't list.
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(encode(body))
                }
                // block runs last, so its parameters and timeouts are applied after, and can
                // override, everything set above.
                block()
            }
        }

    /** Runs a request, turning any failure to reach the server into [OfflineException]. Shared by every shape of call. */
    private suspend fun send(request: suspend () -> HttpResponse): Pair<Int, String> =
        try {
            val response = request()
            // Reads the body as text for every status, so error replies can still be searched for
            // a message.
            response.status.value to response.bodyAsText()
        } catch (cancelled: CancellationException) {
            throw cancelled // cancellation is control flow, not an outage
        } catch (thrown: ApiException) {
            throw thrown
        } catch (e: Exception) {
            // No network is an error to show, not a crash to investigate.
            throw OfflineException(e)
        }

    /** Encodes exactly the body being sent; [call] only ever gets a registered DTO from the methods above. */
    private fun encode(body: Any): String = when (body) {
        is LoginDto -> json.encodeToString(body)
        is NameDto -> json.encodeToString(body)
        is ClientDto -> json.encodeToString(body)
        is DeviceCodeDto -> json.encodeToString(body)
        is CreateDto -> json.encodeToString(body)
        is BodyDto -> json.encodeToString(body)
        is LookPatchDto -> json.encodeToString(body)
        is ConfirmDto -> json.encodeToString(body)
        is AdEventDto -> json.encodeToString(body)
        is StatusDto -> json.encodeToString(body)
        is VisibilityDto -> json.encodeToString(body)
        is ListenDto -> json.encodeToString(body)
        is ReportDto -> json.encodeToString(body)
        else -> error("Unknown body ${body::class}")
    }

    /** Unwraps the envelope's `data`. A body that isn't a JSON object is a misbehaving server, not an empty success. */
    private fun envelope(text: String): JsonElement =
        runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?.let { obj -> obj["data"] ?: JsonObject(emptyMap()) }
            ?: throw ApiException(502, "Cybetra sent an unexpected reply.")

    /** The message Cybetra wrote for a failed request, or a generic one. */
    private fun errorOf(text: String): String {
        // Gives null if the text is not a JSON object or has no error key.
        val element = runCatching { json.parseToJsonElement(text).jsonObject["error"] }.getOrNull()
        // Gives null if error is not a JSON string, for example an object or a number, which falls
        // back to the generic text.
        val message = runCatching { element?.let { json.decodeFromJsonElement<String>(it) } }.getOrNull()
        return when {
            // Both a missing and an empty message give the generic text.
            message.isNullOrEmpty() -> "Something went wrong. Try again."
            // The server's sign-in prompt is shown as a rejected key.
            message == "Please sign in" -> "That key didn't work."
            else -> message
        }
    }

    // Constants shared by the constructor default and setAppearance's palette mapping.
    companion object {
        /** The default server origin. */
        const val DEFAULT_ORIGIN = "https://api-host.example"

        /** The palette id meaning "follow the device". */
        const val DEVICE_PALETTE = "device"
    }
}
