/*
 * Applies each volume entry through updateVolumeLevel. It then posts a single ATTENDEE change
 * message listing only the ids for which that call returned true.
 */
package cz.dorvezo.softphone.chime.controller

import g2.s_2

private suspend fun MeetingController.volumeChangedAction(volumes: Array<out s_2>) {
    val volumeChangeAttendeeIds = mutableSetOf<String>()
    volumes.forEach { volume ->
        if (updateVolumeLevel(
                attendeeId = volume.a().b(),
                volumeLevel = volume.b()
            )
        ) {
            volumeChangeAttendeeIds.add(volume.a().b())
        }
    }
    // When no call returned true, nothing is posted. Because the ids are kept in a set, an id that
    // appears more than once is listed only once.
    if (volumeChangeAttendeeIds.isNotEmpty())
        postAttendeeUpdate(
            ActionMessage(ActionMessage.Kind.ATTENDEE)
                .apply { withChanged(volumeChangeAttendeeIds) }
        )
}
