/*
 * Tests resumable, checksum-checked model downloads against a local HTTP server that serves a
 * fixed 200 000-byte body, honours open-ended Range requests, logs each Range header and can be
 * set to fail. The log gives the number of requests and where each resumed; the directory shows
 * the finished file and its .part file.
 */
package app.cybetra.speech

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelFilesTest {
    /**
     * Deterministic bytes, so the SHA-256 below is the same for every test.
     */
    private val body = ByteArray(200_000) { (it * 31 % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private val ranges = mutableListOf<String?>()
    private var failures = 0
    /**
     * Port 0 picks a free loopback port, which the Part URL reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Honours "bytes=N-"; answers 500 while failures remain.
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            // Post-decrement: failures = 1 fails exactly the first request.
            if (failures-- > 0) ex.sendResponseHeaders(500, -1)
            else {
                // No Range header gets the whole body with 200; a range gets 206 and the bytes
                // from its start.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                ex.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
                ex.responseBody.write(body, from, body.size - from)
            }
            ex.close()
        }
        start()
    }
    private val dir = Files.createTempDirectory("models").toFile()
    private fun files(sha256: String = sha) =
        ModelFiles(dir, listOf(ModelFiles.Part("m.bin", "http://${server.address.hostString}:${server.address.port}/m.bin", body.size.toLong(), sha256)))

    /**
     * Stopping the server and deleting the directory after each test keeps ports and partial files
     * out of the next.
     */
    @AfterEach fun done() { server.stop(0); dir.deleteRecursively() }

    @Test fun resumesAPartialFileAndChecksIt() = runBlocking {
        // A 50 000-byte partial file, so the fetch should ask only for the rest.
        File(dir, "m.bin.part").writeBytes(body.copyOf(50_000))
        val seen = mutableListOf<Pair<Long, Long>>()
        val m = files()
        assertFalse(m.isDownloaded())
        m.fetch { a, b -> seen += a to b }
        assertEquals(listOf<String?>("bytes=50000-"), ranges)
        assertArrayEquals(body, File(dir, "m.bin").readBytes())
        // Progress comes as (received, total): the first report is past the resume point, the last
        // at the full size.
        assertTrue(seen.first().first > 50_000 && seen.last() == 200_000L to 200_000L)
        // A finished file is not fetched again.
        m.fetch { _, _ -> }
        assertEquals(1, ranges.size)
    }

    @Test fun retriesAfterAServerError() = runBlocking {
        failures = 1
        // No part file exists, so both requests log a null Range; a fresh ModelFiles sees the
        // finished download from disk alone.
        files().fetch { _, _ -> }
        assertEquals(2, ranges.size)
        assertTrue(files().isDownloaded())
    }

    @Test fun checksumMismatchFailsAfterFourTries() = runBlocking {
        // "00" can never match, so every try downloads the whole body and fails the check.
        val e = assertThrows<IOException> { runBlocking { files("00").fetch { _, _ -> } } }
        assertEquals("m.bin didn't match its checksum", e.message)
        assertEquals(4, ranges.size)
        // A failed fetch leaves neither the final file nor a partial one.
        assertFalse(File(dir, "m.bin").exists() || File(dir, "m.bin.part").exists())
    }
}
