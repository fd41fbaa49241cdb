/*
 * Fixed colours for the reaction editor as shared Compose constants: surface and text tones first,
 * then clip tones.
 */
package app.cybetra.ui.reaction

import androidx.compose.ui.graphics.Color

/**
 * Visual palette of the reaction editor.
 */
internal object EditorColors {
    val Background = Color(0xFF0E0F13)
    val Panel = Color(0xFF181A20)
    val Raised = Color(0xFF23262E)
    val Text = Color.White
    val Muted = Color.White.copy(alpha = 0.6f)
    val Accent = Color(0xFFE5484D)

    /**
     * Clip tones by track kind; CameraClip has the same value as Accent.
     */
    val ScreenClip = Color(0xFF2F6FED)
    val CameraClip = Color(0xFFE5484D)
    val VoiceClip = Color(0xFF1F8A70)
    val SoundClip = Color(0xFF8B5CF6)
    val Hidden = Color(0xFF2A2D35)
}
