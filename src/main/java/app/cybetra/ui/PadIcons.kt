package app.cybetra.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.ui.graphics.vector.ImageVector

/** The pad's tool icons. */
val micIcon: ImageVector get() = Icons.Outlined.Mic
val notesIcon: ImageVector get() = Icons.AutoMirrored.Outlined.Notes
val cameraIcon: ImageVector get() = Icons.Outlined.PhotoCamera
val photosIcon: ImageVector get() = Icons.Outlined.Image
val pinIcon: ImageVector get() = Icons.Outlined.PushPin
