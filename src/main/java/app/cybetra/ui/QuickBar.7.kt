package app.cybetra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cybetra.core.Attachment
import app.cybetra.core.notes.DictationState

/** Horizontal strip of attachment thumbnails. */
@Composable private fun AttachmentStrip(items: List<Attachment>, onRemove: (Attachment) -> Unit) {
    val c = PadTheme.colors
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(top = 10.dp),
    ) {
        attachmentStripContent(items, c, onRemove, this)
    }
}

// ─── Toolbar — one row: tools or a dictation/recording pill, then Save ──────────────

@Composable
private fun Toolbar(
    recording: Boolean, listening: DictationState?,
    onDictate: (() -> Unit)?, onStopDictation: () -> Unit, onCancelDictation: () -> Unit,
    canSave: Boolean, saved: Boolean,
    hasVoice: Boolean,
    onCamera: () -> Unit, onPhotos: () -> Unit,
    onRecord: () -> Unit, onStopRecording: () -> Unit, onCancelRecording: () -> Unit,
    onSave: () -> Unit,
    onNotes: (() -> Unit)? = null,
) {
    val c = PadTheme.colors
    val device = LocalDevice.current
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, end = 10.dp, top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dictation wins over recording: a non-null state shows only the listening pill, even when
        // recording is also true. Each pill takes the weight the tools' spacer would otherwise
        // take.
        if (listening != null) {
            ListeningPill(listening, onCancelDictation, onStopDictation, Modifier.weight(1f))
        } else if (recording) {
            RecordingPill(onCancelRecording, onStopRecording, Modifier.weight(1f))
        } else {
            // Only the capture tools the device supports.
            if (device.canTakePhoto) ToolButton(cameraIcon, "Take a photo", onCamera)
            if (device.canPickImages) ToolButton(photosIcon, "Add a photo", onPhotos)
            // Dictation and recording share the mic slot. Passing onDictate hides the record
            // button even on devices that can record.
            if (onDictate != null) ToolButton(micIcon, "Speak instead of typing", onDictate)
            else if (device.canRecord) {
                ToolButton(
                    micIcon,
                    if (hasVoice) "Record again" else "Record a voice note", onRecord,
                )
            }
            if (onNotes != null) ToolButton(notesIcon, "Take notes", onNotes)
            // Pushes Save to the row's end. Tools never stretch, so the empty space goes here.
            Spacer(Modifier.weight(1f))
        }
        // Fixed gap before Save in every branch, so a pill never touches the button.
        Spacer(Modifier.width(8.dp))
        SaveButton(canSave, saved, onSave)
    }
}
