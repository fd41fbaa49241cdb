package app.cybetra.platform

import app.cybetra.core.SecretStore
import app.cybetra.core.Session
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop: keeps the session in a shared JSON config file. Writes merge into the existing
 * content, so keys other than `token`, `email` and `username` are preserved.
 * A non-blank `CYBETRA_TOKEN` environment variable overrides the stored token.
 */
class SharedConfigSecretStore(
    private val file: File = File(System.getProperty("user.home"), ".config/cybetra/config.json"),
) : SecretStore {
    /**
     * A missing, unreadable or non-object file reads as empty, so load finds no stored token and
     * save starts from an empty object.
     */
    private fun read(): JsonObject =
        runCatching { json.parseToJsonElement(file.readText()).jsonObject }
            .getOrElse { JsonObject(emptyMap()) }

    override fun load(): Session? {
        // The env token wins, but email and username still come from the file.
        val env = System.getenv("CYBETRA_TOKEN")?.takeIf { it.isNotBlank() }
        val cfg = read()
        val token = env ?: cfg["token"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        if (token == null) return null
        return Session(
            token = token,
            email = cfg["email"]?.jsonPrimitive?.contentOrNull ?: "",
            username = cfg["username"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    override fun save(session: Session) {
        val merged =
            read().toMutableMap().apply {
                put("token", JsonPrimitive(session.token))
                put("email", JsonPrimitive(session.email))
                // An empty username leaves any stored username in place.
                if (session.username.isNotEmpty()) put("username", JsonPrimitive(session.username))
            }
        writePrivate(file, json.encodeToString(JsonObject.serializer(), JsonObject(merged)) + "\n")
    }

    /**
     * Other keys are kept and the file is rewritten even if nothing changed. A set CYBETRA_TOKEN
     * still makes load return a session.
     */
    override fun clear() {
        val pruned =
            read().toMutableMap().apply {
                remove("token")
                remove("email")
                remove("username")
            }
        writePrivate(file, json.encodeToString(JsonObject.serializer(), JsonObject(pruned)) + "\n")
    }
}
