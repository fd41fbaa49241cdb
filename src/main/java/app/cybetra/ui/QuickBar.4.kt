package app.cybetra.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.cybetra.core.Idea
import app.cybetra.platform.ideaDragSource
import kotlinx.coroutines.launch

// Wraps a pad with its overflow menu (pin, share/copy, delete), drag-and-drop support
// and the delete confirmation dialog.
@Composable
private fun WithActions(
    actions: IdeaActions,
    idea: Idea,
    content: @Composable (onDrag: () -> Unit, modifier: Modifier) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val device = LocalDevice.current
    var menu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val pinned = idea.id in actions.pinnedIds
    // The share text is recomputed only when the body or title changes, so the same string serves
    // both dragging and sharing.
    val text = remember(idea.body, idea.title) { shareText(idea) }

    val onDrag: () -> Unit = remember(device) { { device.tick(); menu = true } }
    // The drop callback is rebuilt only when actions or idea change. Ideas whose id is still in
    // pendingIds are never filled, and a Blocked result shows its own message instead of the
    // coordinates.
    val dragModifier = Modifier.ideaDragSource(text, remember(actions, idea) {
        { x: Int, y: Int ->
            if (actions.pendingIds.contains(idea.id)) {
                actions.onMessage("Could not send that pad — try again")
            } else {
                when (val fill = actions.onFill(idea)) {
                    is FillResult.Blocked -> actions.onMessage(fill.million)
                    else -> actions.onMessage("Filling at ($x, $y)")
                }
            }
        }
    })

    Box {
        content(onDrag, dragModifier)

        IdeaMenu(
            expanded = menu,
            pinned = pinned,
            onDismiss = { menu = false },
            onPin = { scope.launch { actions.onTogglePin(idea, pinned) } },
            onCopy = {
                // Hand the pad to the system share sheet; show a copy confirmation when sharing
                // is unavailable.
                if (!device.share(text)) actions.onMessage("Copied — paste it anywhere")
            },
            onDelete = { confirmDelete = true },
        )
    }

    if (confirmDelete) {
        ConfirmDeleteIdea(
            idea = idea,
            onConfirm = { scope.launch { actions.onDelete(idea) } },
            onCancel = { confirmDelete = false },
        )
    }
}
