/*
 * Holds string pairs for the desktop app in memory, loaded from the JSON file on first access and
 * written back whole on every put. get and put synchronize on the store, so no other call sees a
 * put's change before its write has finished.
 */
package app.cybetra.platform

import app.cybetra.core.KeyValueStore
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Desktop: every key in one JSON file under [appDataDir], rewritten whole on each put with
 * [writePrivate]. A missing or unreadable file reads as empty.
 */
class FileKeyValueStore(
    private val file: File = File(appDataDir(), "store.json"),
) : KeyValueStore {
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    private val values: MutableMap<String, String> by lazy {
        runCatching { json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyMap()).toMutableMap()
    }

    @Synchronized
    override fun get(key: String): String? = values[key]

    /** A null [value] removes the key. */
    @Synchronized
    override fun put(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
        writePrivate(file, json.encodeToString(serializer, values))
    }
}
