package app.cybetra.ui

import androidx.compose.runtime.MutableState
import app.cybetra.core.BlockedPerson
import app.cybetra.core.Pad

// Unblocks the person and, on success, drops them from the shown list;
// the busy id is cleared either way.
suspend fun unblockPerson(
    pad: Pad,
    person: BlockedPerson,
    people: MutableState<List<BlockedPerson>?>,
    busyId: MutableState<String?>,
) {
    // A failed unblock leaves the list untouched; a null list stays null after filtering.
    if (pad.block(person.id, false)) {
        setBlockedPeopleList(people, blockedPeopleList(people)?.filterNot { it.id == person.id })
    }
    setBlockedPeopleBusyId(busyId, null)
}
