/*
 * Asks the user to confirm deleting an idea. Cancel and any dismiss request only call onDismiss,
 * while Delete calls onDismiss first and then onConfirm, so the dialog is closed before the
 * deletion runs.
 */
package app.cybetra.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.cybetra.core.Idea

@Composable
fun ConfirmDeleteIdea(idea: Idea, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val c = PadTheme.colors
    // The headline is quoted at the start of the message only when it has non-blank text. A blank
    // headline makes the message begin at "will be removed".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss(); onConfirm()
            }) { Text("Delete", color = c.danger, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.ink) } },
        title = { Text("Delete this idea?") },
        text = {
            Text(
                (if (idea.headline.isBlank()) "" else "“${idea.headline}” ") +
                    "will be removed from your pad everywhere: the apps, web.example, Chrome, the CLI and your agents."
            )
        },
    )
}
