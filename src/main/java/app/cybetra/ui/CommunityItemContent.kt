package app.cybetra.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.cybetra.core.Pad
import app.cybetra.core.PublicIdea
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.CommunityItemContent(
    index: Int,
    items: List<PublicIdea>,
    pad: Pad,
    scope: CoroutineScope,
    reading: MutableState<PublicIdea?>,
    cards: MutableState<List<PublicIdea>>,
    signedIn: Boolean,
    reportingCard: MutableState<PublicIdea?>,
    blockingCard: MutableState<PublicIdea?>,
) {
    val card = items[index]
    // Remembered per card so CommunityCard gets a stable callback across recompositions.
    val onRead = remember(card) { { reading.value = card } }
    // Rebuilt when scope, pad or card changes, since the toggle captures all three.
    val onLike = remember(scope, pad, card) {
        { communityScreenToggleLike(scope, cards, reading, pad, card) }
    }
    CommunityCard(pad, card, onRead, onLike, communityScreenSafety(signedIn, reportingCard, blockingCard, card))
}
