/*
 * An export option whose suspend run turns an edit into a string.
 */
package app.cybetra.ui.reaction

class ExportTarget(
    val title: String,
    val detail: String,
    val primary: Boolean,
    val run: suspend (ReactionEdit, onProgress: (String) -> Unit) -> String,
)
