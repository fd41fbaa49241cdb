package app.cybetra.ui

/** A card's report and block actions. [onBlock] is null on a card that has no
 * block to offer; [blockLabel] is the label shown for the block action. */
private class CardSafety(
    val onReport: () -> Unit,
    val onBlock: (() -> Unit)?,
    val blockLabel: String,
)
