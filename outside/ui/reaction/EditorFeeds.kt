package app.cybetra.ui.reaction

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import app.cybetra.core.reaction.CameraShape

/**
 * Layout facts and decoded-media hooks for the editor. The hooks are Compose state, so the
 * timeline redraws when they are replaced.
 */
@Stable
internal class EditorFeeds(
    val aspect: Float,
    val separateCamera: Boolean,
    val hasVoice: Boolean,
    val hasSound: Boolean,
    val cameraInScreen: Boolean = true,
    val shape: CameraShape = CameraShape.Circle,
    val screenLead: Long = 0L,
    val cameraLead: Long = 0L,
    val voiceLead: Long = 0L,
    val soundLead: Long = 0L,
    val hint: String = "Drag to move · pinch to zoom · tap a clip to select it",
) {
    /**
     * Each thumbnail lookup takes a time and yields null until a decoder replaces it, so drawing
     * code must cope with no image.
     */
    var screenThumb: (Long) -> ImageBitmap? by mutableStateOf({ _ -> null })
    var cameraThumb: (Long) -> ImageBitmap? by mutableStateOf({ _ -> null })
    /**
     * Wave lookups default to 0f at every time, drawn as silence.
     */
    var voiceWave: (Long) -> Float by mutableStateOf({ 0f })
    var soundWave: (Long) -> Float by mutableStateOf({ 0f })
}
