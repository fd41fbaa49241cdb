package app.cybetra.core.reaction

import kotlinx.serialization.Serializable

/** Which surfaces are present: screen + you, you + screen, or either one alone. */
@Serializable
enum class Focus(val label: String) {
    Screen("Screen + you"),
    Me("You + screen"),
    ScreenOnly("Screen only"),
    MeOnly("You only");

    /**
     * Swaps the leading surface but keeps both-or-one: Screen pairs with Me and ScreenOnly with
     * MeOnly, so other.other always returns the original.
     */
    val other: Focus get() = when (this) {
        Screen -> Me
        Me -> Screen
        ScreenOnly -> MeOnly
        MeOnly -> ScreenOnly
    }

    /** Whether this focus shows a screen surface at all. */
    val showsScreen: Boolean get() = this != MeOnly

    /** Whether this focus shows the user's camera surface at all. */
    val showsMe: Boolean get() = this != ScreenOnly

    /** The floating camera appears only while the screen is the primary. */
    val floatingCameraShows: Boolean get() = this == Screen
}
