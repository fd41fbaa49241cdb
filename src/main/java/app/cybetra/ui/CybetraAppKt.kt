package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A horizontal pager of the flat `ids` list, landing on [startId] — swiping moves
 * to the adjacent idea. If [startId] isn't in `ids`, the idea shows standalone
 * with no paging.
 */
@Composable
private fun IdeaPager(
    pad: Pad,
    ids: List<String>,
    startId: String,
    atThread: Boolean = false,
    onBack: () -> Unit,
    onCopied: () -> Unit,
    onDeleted: (Idea) -> Unit,
    onPinAt: (Idea, Int, Int) -> Unit,
) {
    // indexOf returns the first match, so a duplicated id always lands on its earliest position.
    val start = ids.indexOf(startId)
    if (start < 0) {
        pad.current(startId)?.let { IdeaDetail(pad, it, onBack, onDeleted, onCopied, onPinAt) }
        return
    }
    // initialPage is read only when the state is first created. pageCount is a lambda, so it picks
    // up a changed ids size.
    val pagerState = rememberPagerState(initialPage = start, pageCount = { ids.size })
    // Paging is disabled while editing.
    val editing = remember { mutableStateOf(false) }
    // Keys are ids, so per-page state follows the idea rather than its position. An index out of
    // range falls back to the page number. One editing flag is shared by every page.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 0,
        key = { page -> ids.getOrElse(page) { page } },
        userScrollEnabled = !editing.value,
    ) { page ->
        val id = ids.getOrNull(page) ?: return@HorizontalPager
        Box(Modifier.fillMaxSize()) {
            // In thread mode every page gets the starting id as lineageRoot, not its own id.
            IdeaDetail(
                pad, id, onBack, onDeleted, onCopied, onPinAt, onOpen = null,
                editing = editing,
                lineageRoot = if (atThread) ids.getOrNull(start) else null,
            )
            // Dot pager: which neighbor is one swipe away.
            if (ids.size > 1) {
                Row(
                    Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One dot per id. The current page's dot is 7dp, the rest are 5dp.
                    repeat(ids.size) { i ->
                        Box(
                            Modifier.size(if (i == page) 7.dp else 5.dp)
                                .clip(CircleShape)
                                .background(if (i == page) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)),
                        )
                    }
                }
            }
        }
    }
}

/** Show a snackbar offering to undo the deletion of [removed]. */
private fun offerUndo(scope: CoroutineScope, snackbar: SnackbarHostState, pad: Pad, removed: Idea) {
    // showSnackbar suspends until dismissed, so it runs in its own coroutine.
    scope.launch {
        val result = snackbar.showSnackbar(
            "Idea deleted", actionLabel = "Undo", duration = SnackbarDuration.Short,
        )
        // A timeout or swipe-away leaves the idea deleted.
        if (result == SnackbarResult.ActionPerformed) pad.restore(removed)
    }
}
