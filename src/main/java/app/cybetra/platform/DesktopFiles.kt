/*
 * Maps paths to desktop files. read returns null for a missing, non-regular or unreadable file,
 * and delete compares canonical paths, so a path that climbs out of dir with ".." is not deleted.
 */
package app.cybetra.platform

import app.cybetra.core.LocalFiles
import java.io.File

/**
 * Desktop: the app's own files under [dir]. A relative path is taken from [dir]; only files
 * inside [dir] are ever deleted, so a file picked from elsewhere on disk is never removed.
 */
class DesktopFiles(
    private val dir: File = File(appDataDir(), "files"),
) : LocalFiles {
    private fun fileOf(path: String): File = File(path).let { if (it.isAbsolute) it else File(dir, path) }

    override fun read(path: String): ByteArray? = fileOf(path).takeIf { it.isFile }?.let { runCatching { it.readBytes() }.getOrNull() }

    override fun delete(path: String) {
        val file = fileOf(path).canonicalFile
        if (file.startsWith(dir.canonicalFile)) file.delete()
    }
}
