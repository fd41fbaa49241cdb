/*
 * Enumerates five tabs; their declaration order fixes each one's ordinal.
 */
package app.cybetra.ui

enum class Tab {
    Pad, Community, Notes, Activity,
    More,
}
