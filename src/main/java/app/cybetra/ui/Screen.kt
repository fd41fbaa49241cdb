/*
 * Sealed, so a when over Screen can cover every destination without an else branch.
 */
package app.cybetra.ui

// The destinations the UI can show.
sealed interface Screen {
    data object Pad : Screen
    data object Search : Screen
    /**
     * The only destination that carries data; thread is false unless it is passed.
     */
    data class Open(val id: String, val thread: Boolean = false) : Screen
    data object Settings : Screen
    data object About : Screen
    data object Activity : Screen
    data object Community : Screen
    data object Notes : Screen
}
