/*
 * Supplies the notes feature's audio on desktop: live microphone capture, a recording picked in a
 * dialog and copied under dir, ffmpeg decoding to a temporary PCM file, and saving recordings as
 * WAV. startCapture runs a daemon reader thread and returns a Capture whose stop clears the shared
 * running flag and closes the line. Only the room source can be captured; file sources go through
 * pickRecording and decode instead.
 */
package app.cybetra.platform

import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import app.cybetra.core.notes.AdpcmWav
import app.cybetra.core.notes.Capture
import app.cybetra.core.notes.CaptureError
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.NotesDevice
import app.cybetra.core.notes.PcmSource
import app.cybetra.core.notes.Resampler
import app.cybetra.core.notes.SAMPLE_RATE
import app.cybetra.speech.PcmFile
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * Desktop: the default microphone through javax.sound, a recording picked with a file dialog,
 * decoded by ffmpeg. Copies and kept recordings go under [dir].
 */
class DesktopNotesDevice(
    private val dir: File = File(appDataDir(), "files"),
) : NotesDevice {
    override val sources: List<NoteSource> = listOf(NoteSource.Room, NoteSource.File)

    /** The microphone at 16 kHz if it offers it, else at a common rate resampled to 16 kHz. */
    override suspend fun startCapture(source: NoteSource, onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture {
        if (source != NoteSource.Room) throw CaptureError(CaptureError.Reason.Unsupported)
        // Tries 16 kHz first, then 48 and 44.1 kHz, all 16-bit signed mono little-endian, the
        // layout the byte decoding below reads.
        val format = listOf(SAMPLE_RATE.toFloat(), 48_000f, 44_100f).map { AudioFormat(it, 16, 1, true, false) }
            .firstOrNull { AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, it)) }
            ?: throw CaptureError(CaptureError.Reason.Unsupported, NO_MICROPHONE)
        val line = try {
            AudioSystem.getTargetDataLine(format).apply { open(format); start() }
        } catch (e: Exception) {
            throw CaptureError(CaptureError.Reason.Unsupported, NO_MICROPHONE)
        }
        // Built from the rate actually opened, so onAudio receives 16 kHz samples whichever format
        // was chosen.
        val resampler = Resampler(format.sampleRate.toInt())
        val running = AtomicBoolean(true)
        // A tenth of a second per read; a read of nothing means the line was closed.
        Thread({
            // At 48 kHz this is 4,800 samples, 9,600 bytes.
            val bytes = ByteArray(format.sampleRate.toInt() / 10 * 2)
            while (running.get()) {
                val n = line.read(bytes, 0, bytes.size)
                if (n <= 0) break
                // The low byte is masked to 0..255 and the high byte is sign-extended by shl 8, so
                // bytes 0x00, 0x80 give -32768, which scales to -1.0.
                val block = FloatArray(n / 2) { ((bytes[2 * it].toInt() and 255) or (bytes[2 * it + 1].toInt() shl 8)) / 32768f }
                // Checked again because stop may run during the blocking read; a block read after
                // that is dropped.
                if (running.get()) onAudio(resampler.push(block))
            }
            // Runs whether the loop ended through stop or through an empty read.
            onEnded()
        }, "microphone").apply { isDaemon = true }.start()
        return object : Capture {
            override fun stop() {
                running.set(false)
                line.stop()
                line.close()
            }
        }
    }

    override fun pickRecording(done: (copiedTo: String?, error: String?) -> Unit) {
        val dialog = FileDialog(null as Frame?, "Choose a recording", FileDialog.LOAD)
        dialog.isVisible = true
        // Cancelling the dialog reports neither a path nor an error.
        val picked = dialog.files.firstOrNull() ?: return done(null, null)
        runCatching {
            // A folder of its own keeps the recording's name, which the notes show.
            dir.mkdirs()
            // Each pick gets a fresh folder, so two recordings with the same name never overwrite
            // each other.
            picked.copyTo(File(Files.createTempDirectory(dir.toPath(), "recording-").toFile(), picked.name)).path
        }.fold({ done(it, null) }, { done(null, "Couldn't copy ${picked.name}: ${it.message}") })
    }

    /** ffmpeg turns the recording into 16 kHz mono 16-bit PCM, spilled to a file as it comes. */
    override suspend fun decode(path: String): PcmSource {
        // -nostdin keeps ffmpeg off the app's input; "-" sends the raw samples to stdout.
        val process = ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-f", "s16le", "-ac", "1", "-ar", "$SAMPLE_RATE", "-")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val file = File.createTempFile("decoded-", ".pcm")
        val writer = PcmFile.Writer(file)
        try {
            process.inputStream.use { input ->
                // readNBytes fills the even-sized buffer unless the stream ends, so no sample is split.
                val bytes = ByteArray(64 * 1024)
                while (true) {
                    val n = input.readNBytes(bytes, 0, bytes.size)
                    if (n <= 0) break
                    writer.write(FloatArray(n / 2) { ((bytes[2 * it].toInt() and 255) or (bytes[2 * it + 1].toInt() shl 8)) / 32768f })
                }
            }
            // A non-zero exit fails even after all output was read, and the catch below then
            // deletes the partial file.
            if (process.waitFor() != 0) throw IOException("ffmpeg couldn't decode $path")
            return writer.finish()
        } catch (e: Throwable) {
            writer.close()
            file.delete()
            process.destroy()
            throw e
        }
    }

    override fun keepRecording(audio: AdpcmWav): Attachment? = runCatching {
        dir.mkdirs()
        // createTempFile gives every kept recording a unique name; any failure while creating or
        // writing returns null.
        val file = File.createTempFile("recording-", ".wav", dir)
        file.writeBytes(audio.bytes())
        Attachment(MediaKind.Audio, file.path, "audio/wav")
    }.getOrNull()

    private companion object {
        const val NO_MICROPHONE = "No microphone was found on this computer."
    }
}
