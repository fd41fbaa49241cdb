package app.cybetra.core.notes

/** Where a note's audio comes from, with the label and hint shown for it. */
enum class NoteSource(val label: String, val hint: String) {
    Call("A call or online meeting", "Zoom, Meet, Teams: your voice and theirs"),
    Screen("A webinar, class, or video", "Anything playing on this device"),
    Room("A talk in the room", "Lectures, in-person meetings, interviews"),
    File("Have a recording?", "Choose a file: MP3, M4A, WAV, MP4, or a voice memo"),
    ;
    /**
     * Fallback label for the Markdown meta line when a note has no name.
     */
    val short: String get() = when (this) {
        Call -> "Call"; Screen -> "Device audio"; Room -> "In the room"; File -> "Recording"
    }
}
