/*
 * Names the three editor tool choices: layout, picture and audio.
 */
package app.cybetra.ui.reaction

private enum class Tool { Layout, Picture, Audio }
