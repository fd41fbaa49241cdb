package app.cybetra.ui

import androidx.compose.runtime.MutableState
import app.cybetra.core.Pad
import app.cybetra.core.PublicIdea

/**
 * The Boolean receiver is passed as the loading flag; reset is always true for this initial load.
 */
private suspend fun MutableState<Boolean>.loadInitialPage(
    pad: Pad,
    failed: MutableState<Boolean>,
    page: MutableState<Int>,
    sort: MutableState<String>,
    cards: MutableState<List<PublicIdea>>,
    hasMore: MutableState<Boolean>,
) = communityScreenLoad(
    pad = pad,
    loading = this,
    failed = failed,
    page = page,
    sort = sort,
    cards = cards,
    hasMore = hasMore,
    reset = true,
)
