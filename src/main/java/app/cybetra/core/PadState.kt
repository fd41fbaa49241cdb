package app.cybetra.core

/** What the Pad knows right now. */
data class PadState(
    val session: Session? = null,
    val ideas: List<Idea> = emptyList(),
    val pendingIds: Set<String> = emptySet(),
    val sync: SyncState = SyncState.Idle,
    val appearance: Appearance = Appearance(),
    val device: DeviceSettings = DeviceSettings(),
    val ready: Boolean = false,
    val loaded: Boolean = false,
) {
    /** Until the stored pad has been read, only the splash shows. */
    val handshaking: Boolean
        get() = !ready

    /** The ideas to show: in private mode only the public ones. */
    val inView: List<Idea>
        get() = if (appearance.privateMode) ideas.filter { it.isPublic } else ideas
}
