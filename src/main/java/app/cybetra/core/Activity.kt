/*
 * Derives what the agents are doing from fields already on each Idea: one active idea, its section
 * title and the count of unread threads. Nothing is stored here, so callers pass the current list
 * and time on every call.
 */
package app.cybetra.core

/** What the pad's agents are busy with, read from each idea's status and thread. */
object Activity {
    /** How long after its thread's last message an idea still counts as being worked on. */
    const val RECENT_MILLIS = 30 * 60_000L

    /**
     * The idea being worked on: one in progress, or one whose thread moved within
     * [RECENT_MILLIS] of [now] and isn't done; the most recently active wins.
     */
    fun workingOn(ideas: List<Idea>, now: Long): Idea? =
        ideas.filter { it.status == "in_progress" || (it.status != "done" && (it.threadLastAt ?: 0L) >= now - RECENT_MILLIS) }
            .maxByOrNull { it.threadLastAt ?: it.updatedAt }

    /** The section title over [idea]: who owes the next move, when the thread says. */
    fun workingOnLabel(idea: Idea): String = when (val who = idea.threadWaitingFor) {
        // An empty waiting-for string is treated like null, so the title never ends in a bare
        // "Working on · ".
        null, "" -> "Working on"
        "user" -> "Waiting for you"
        else -> "Working on · $who"
    }

    /** How many ideas have thread replies not yet seen. */
    fun badge(ideas: List<Idea>): Int = ideas.count { it.threadUnread }
}
