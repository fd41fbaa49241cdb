/*
 * Checks the desktop notes device against an ffmpeg binary on the PATH: a 44.1 kHz file ffmpeg
 * made decodes to 16 kHz samples at the expected level, an unreadable file throws, and an ADPCM
 * recording kept in the device's directory decodes back close to the audio written.
 */
package app.cybetra.platform

import app.cybetra.core.MediaKind
import app.cybetra.core.notes.AdpcmWav
import app.cybetra.core.notes.tone
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DesktopNotesDeviceTest {
    @TempDir lateinit var dir: File
    /**
     * Lazy so it is built only after JUnit has injected the temporary directory.
     */
    private val device by lazy { DesktopNotesDevice(dir) }

    @Test fun decodesAWavFfmpegMade() = runBlocking {
        // Two seconds at 44.1 kHz, at ffmpeg's default sine level of 1/8.
        val wav = File(dir, "made.wav")
        val made = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-ar", "44100", wav.path)
            .inheritIO().start().waitFor()
        assertEquals(0, made)
        // Two seconds at 16 kHz is 32 000 samples.
        device.decode(wav.path).use { pcm ->
            assertEquals(32_000, pcm.size)
            val peak = pcm.read(8_000, 16_000).maxOf { abs(it) }
            assertEquals(0.125f, peak, 0.01f)
        }
    }

    @Test fun aFileFfmpegCantReadThrows() {
        val junk = File(dir, "junk.mp3").apply { writeText("not audio") }
        assertThrows<Exception> { runBlocking { device.decode(junk.path) } }
    }

    @Test fun keptRecordingDecodesBack() = runBlocking {
        val audio = tone(1.0, amp = 0.4f)
        val kept = device.keepRecording(AdpcmWav().apply { write(audio) })!!
        assertEquals(MediaKind.Audio to "audio/wav", kept.kind to kept.mime)
        assertTrue(File(kept.path).parentFile == dir)
        // 16 000 samples fill 32 blocks, so 32 × 505 = 16 160 come back; the first 1 000 are not
        // compared while the ADPCM step grows to the tone.
        device.decode(kept.path).use { pcm ->
            // ffmpeg keeps the silence that fills the last ADPCM block of 505 samples.
            assertEquals(32 * AdpcmWav.SAMPLES_PER_BLOCK, pcm.size)
            val back = pcm.read(0, pcm.size)
            assertTrue((1_000 until 16_000).all { abs(back[it] - audio[it]) < 0.05f })
        }
    }
}
