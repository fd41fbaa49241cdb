/*
 * Reads an update manifest, takes the release entry for one platform, and offers it only if its
 * size and hash pass checks and its version beats the current one. compare ranks versions using
 * split, which separates numeric core segments from an optional pre-release tag; notes reads the
 * same envelope on its own.
 */
package app.cybetra.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 安全策略（更新解析端，纯函数仅解析不下载/不拉起/不安装）：
 *  - 清单必须带合法 SHA-256 + 真实大小，否则视为不可信、绝不更新
 *  - 版本比较走语义化（不因 0.10 < 0.9 这类字典序错判）
 */
object Updates {
    /** 后台检查最小间隔：6h */
    const val CHECK_EVERY_MILLIS = 6L * 60 * 60 * 1000

    /** 忽略未知字段：服务端若多发字段，解析不互锁 */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    @Serializable
    data class Release(
        val platform: String,
        val file: String,
        val version: String,
        val size: Long,
        val sha256: String,
    )

    @Serializable
    private data class Manifest(
        val notes: String = "",
        val files: Map<String, Release> = emptyMap(),
    )

    @Serializable
    private data class Envelope(val data: Manifest)

    /** 版本号必须形如 X.Y.Z（可带预发布段），否则视为不可信 */
    fun isVersion(value: String?): Boolean =
        value != null && Regex("""^\d+\.\d+\.\d+(-[0-9A-Za-z.]+)?$""").matches(value.trim())

    /** 解析清单，若有 newer 则返回，否则 null。硬要求 size>0 且 sha256 为 64 位 hex；比较走语义化 */
    fun newer(manifestJson: String, platform: String, current: String): Release? {
        val release = runCatching {
            // A malformed document or a missing platform key both end in null.
            json.decodeFromString<Envelope>(manifestJson).data.files[platform]
        }.getOrNull() ?: return null
        val hashLower = release.sha256.lowercase()
        /**
         * The hash is checked lowercased, so uppercase hex also passes.
         */
        if (release.size <= 0 || hashLower.length != 64 || hashLower.any { it !in "0123456789abcdef" }) {
            return null
        }
        /**
         * Only strictly higher versions count: "0.10.0" against "0.9.0" compares 10 with 9 as
         * numbers, so it is newer.
         */
        return if (compare(release.version, current) > 0) release else null
    }

    fun notes(manifestJson: String): String =
        runCatching { json.decodeFromString<Envelope>(manifestJson).data.notes.trim() }.getOrDefault("")

    /** 语义化版本比较：负/0/正（core 段按数字逐段比，缺段补 0；有预发布标记的小于同 core 正式版） */
    fun compare(a: String, b: String): Int {
        val (coreA, preA) = split(a)
        val (coreB, preB) = split(b)
        val n = maxOf(coreA.size, coreB.size)
        for (i in 0 until n) {
            val d = (coreA.getOrElse(i) { 0 }).compareTo(coreB.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        if (preA == preB) return 0
        if (preA == null) return 1
        if (preB == null) return -1
        // Two pre-release tags are compared as whole strings, character by character.
        return preA.compareTo(preB)
    }

    private fun split(v: String): Pair<List<Int>, String?> {
        val s = v.trim()
        // Only the first '-' splits: "1.0.0-beta-2" gives core "1.0.0" and tag "beta-2".
        val pre = s.substringAfter('-', "").takeIf { it.isNotEmpty() }
        val core = s.substringBefore('-')
        // Non-numeric segments count as 0, so "1.x.3" becomes [1,0,3].
        val nums = core.split('.').map { it.toIntOrNull() ?: 0 }
        return nums to pre
    }
}
