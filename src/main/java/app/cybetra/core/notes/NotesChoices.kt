package app.cybetra.core.notes

import app.cybetra.core.KeyValueStore

/**
 * The choices the Notes chooser offers, and the ones it remembers between uses.
 */
object NotesChoices {
  const val TITLE = "Take notes"
  const val ASK = "What are you listening to?"
  const val ASK_HINT = "Cybetra listens and writes the notes while you pay attention."

  val BUBBLE_DEFAULT = NoteSource.Screen

  /**
   * Both keys hold enum names, not ordinals, so reordering entries keeps stored choices readable.
   */
  private const val SOURCE_KEY = "notes.source"
  private const val KEEP_KEY = "notes.keep"

  /** The live sources, with [NoteSource.File] always offered, and always last. */
  fun offered(live: List<NoteSource>): List<NoteSource> =
    live.filter { it != NoteSource.File } + NoteSource.File

  /**
   * The one to start from: the remembered one if it is offered, else [fallback]
   * if it is offered, else the first offered.
   */
  fun preselected(offered: List<NoteSource>, last: NoteSource?, fallback: NoteSource? = null): NoteSource =
    last?.takeIf { it in offered } ?: fallback?.takeIf { it in offered } ?: offered.first()

  /** The last source used, or null if none is stored or it names no known source. */
  fun lastSource(store: KeyValueStore): NoteSource? =
    store.get(SOURCE_KEY)?.let { name -> NoteSource.entries.firstOrNull { it.name == name } }

  /**
   * Stored by name, so renaming a NoteSource entry leaves it unmatched and lastSource returns
   * null.
   */
  fun rememberSource(store: KeyValueStore, source: NoteSource) {
    store.put(SOURCE_KEY, source.name)
  }

  /** What to keep; the whole record unless the user has asked for less of it. */
  fun keep(store: KeyValueStore): NotesKeep =
    if (store.get(KEEP_KEY) == NotesKeep.Summary.name) NotesKeep.Summary else NotesKeep.Full

  /**
   * keep reads any stored value other than Summary, including an unknown one, as Full.
   */
  fun rememberKeep(store: KeyValueStore, keep: NotesKeep) {
    store.put(KEEP_KEY, keep.name)
  }
}
