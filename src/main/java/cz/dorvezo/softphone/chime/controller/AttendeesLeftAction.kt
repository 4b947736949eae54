package cz.dorvezo.softphone.chime.controller

import g2.a_2

/**
 * Updates the cache of roster attendees.
 * @param attendees array of attendees who left the meeting
 */
private suspend fun MeetingController.attendeesLeftAction(attendees: Array<out a_2>) {
    val leftSet = mutableSetOf<String>()
    attendees.forEach { attendee ->
        val leftId = attendee.a()
        leftSet.add(leftId)
        meetingModel.attendees.remove(leftId)
    }

    // Posted even for an empty array; unlike the dropped path, the roster is not refreshed.
    postAttendeeUpdate(
        ActionMessage(ActionMessage.Kind.ATTENDEE)
            .apply { withRemoved(removed = leftSet) }
    )

    restoreRecordingStatus()
}
