/*
 * Holds one placement for the screen surface and one for the camera surface.
 */
package app.cybetra.core.reaction

data class Layout(val screen: Place, val me: Place)
