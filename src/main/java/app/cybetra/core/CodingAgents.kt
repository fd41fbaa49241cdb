package app.cybetra.core

/**
 * The known coding agents, and the choice of which one to run on a machine.
 */
object CodingAgents {
    /**
     * Reordering this list changes which agent pick chooses when none is asked for.
     */
    val all = listOf(
        CodingAgent("claude-code", "Claude Code", "claude"),
        CodingAgent("cursor-agent", "Cursor", "cursor-agent"),
        CodingAgent("codex", "Codex", "codex"),
        CodingAgent("gemini", "Gemini CLI", "gemini"),
        CodingAgent("antigravity", "Antigravity", "antigravity"),
        CodingAgent("opencode", "OpenCode", "opencode"),
    )

    /**
     * A null id matches nothing, so pick can pass a missing choice straight through.
     */
    fun byId(id: String?): CodingAgent? = all.find { it.id == id }

    /** Short name for an agent id — the registered name, or the raw id when unknown. */
    fun name(id: String): String = byId(id)?.name ?: id

    /**
     * Choose the agent to run an idea: a still-installed choice stands, otherwise the
     * first installed agent in [all] order wins. Null only when nothing is installed.
     */
    fun pick(installed: Collection<String>, asked: String? = null): CodingAgent? {
        val choice = byId(asked)
        // An asked agent that is no longer installed is ignored rather than returned, so the
        // caller never gets an agent it cannot run.
        if (choice != null && choice.id in installed) return choice
        // Order in all is the fallback priority. With installed {gemini, codex} and asked
        // "cursor-agent", Codex wins because it comes before Gemini.
        return all.firstOrNull { it.id in installed }
    }

    /** The message for a machine with no coding agent. */
    fun noAgentMessage(machine: String) = "$machine has no coding agent set up yet"

    /**
     * The prompt that keeps a machine's coding agent in a loop: wait for the next message
     * with `cybetra inbox --wait`, do what it asks, record a receipt, and wait again until
     * told to stop. With an [idea], the prompt first asks the agent to work on that idea.
     */
    fun listenPrompt(agentId: String, machine: String, idea: Idea? = null): String {
        val loop = listOf(
            "Keep listening for me on Cybetra, my private idea pad, from this computer ($machine):",
            "1. Wait for my next message on any idea: cybetra inbox --wait --agent $agentId" +
                "  (it prints the idea, its id and what I wrote, then exits)",
            "2. Do what I ask. Read the idea first (cybetra get <idea id>) and talk with me " +
                "in its thread: cybetra thread <idea id> --agent $agentId (read) · " +
                "cybetra reply <idea id> \"message\" --agent $agentId",
            "3. When you finish working on it, record it: cybetra receipt <idea id> " +
                "built|verified|researched|blocked|failed \"what you did\" --agent $agentId",
            "4. Then go back to step 1 and wait again. Keep going until I tell you to stop.",
        )
        if (idea == null) return loop.joinToString("\n")

        val id = idea.id
        val ideaLines = listOf(
            "Work on this idea from my Cybetra (id $id):",
            "",
            idea.body.trim(),
            "",
            "When you finish working on this idea, record it: cybetra receipt $id " +
                "built|verified|researched|blocked|failed \"what you did\" --agent $agentId",
            "Talk with the user while you work: cybetra thread $id --agent $agentId (read) · " +
                "cybetra reply $id \"message\" --agent $agentId · " +
                "cybetra thread $id --wait --agent $agentId (wait for their answer)",
            "",
            "After that, don't stop.",
        )
        // The idea comes before the loop, so the agent works on it first and then falls into
        // waiting for the next message.
        return (ideaLines + loop).joinToString("\n")
    }
}
