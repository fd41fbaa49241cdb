package app.cybetra.core

/** How many pictures one idea keeps. */
object Pictures {
    const val MAX = 15

    const val FULL = "That's 15 pictures, the most one idea holds. Capture them first."

    /** The most that can still be added. */
    fun room(current: List<Attachment>): Int = (MAX - current.count { it.kind == MediaKind.Image }).coerceAtLeast(0)

    /**
     * This is also true when more than MAX pictures are held, since room never drops below zero.
     */
    fun isFull(current: List<Attachment>): Boolean = room(current) == 0

    /**
     * Append [added] to [current], skipping paths already present and admitting only as
     * many new pictures as there is room for. Other attachments always pass.
     */
    fun add(current: List<Attachment>, added: List<Attachment>): List<Attachment> {
        // With 13 pictures already held and 4 added, room is 2, so only the first two new pictures
        // are kept.
        var room = room(current)
        val existing = current.map { it.path }
        val kept = added.distinctBy { it.path }.filter { a ->
            when {
                // A repeated path is dropped whatever its kind.
                a.path in existing -> false
                a.kind != MediaKind.Image -> true
                room > 0 -> { room--; true }
                else -> false
            }
        }
        return current + kept
    }

    fun add(current: List<Attachment>, added: Attachment): List<Attachment> = add(current, listOf(added))

    /** Swap [old] for [new], keeping everything else. */
    fun replace(current: List<Attachment>, old: Attachment, new: Attachment): List<Attachment> =
        current.map { if (it == old) new else it }
}
