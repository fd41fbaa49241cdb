package app.cybetra.core

/** What "Start earning" found. There are three outcomes: start (its own idle desktop
 *  was found), choose (other desktops to pick from, listed in [desktops]), and the
 *  none/update case where a desktop is still needed. */
data class ListenResult(
    val outcome: String,
    val message: String,
    val desktops: List<DesktopChoice> = emptyList(),
) {
    val started: Boolean get() = outcome == "start"
    val choosing: Boolean get() = outcome == "choose"
    /**
     * Any other outcome string makes started, choosing and needsDesktop all false.
     */
    val needsDesktop: Boolean get() = outcome == "none" || outcome == "update"
}
