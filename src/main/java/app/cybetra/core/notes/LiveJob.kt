/*
 * Holds one span of audio samples with its offset and a final flag.
 */
package app.cybetra.core.notes

class LiveJob(val audio: FloatArray, val offset: Double, val final: Boolean)
