package cz.dorvezo.softphone.chime.controller

import g2.a_2

/**
 * Updates the model by removing the dropped attendees
 * from cached list of attendees and sends update through events
 * @param attendees array of attendees who were dropped from the meeting
 */
private suspend fun MeetingController.attendeesDroppedAction(attendees: Array<out a_2>) {
    val leftSet = mutableSetOf<String>()
    attendees.forEach { attendee ->
        val attendeeId = attendee.a()
        leftSet.add(attendeeId)
        meetingModel.attendees.remove(attendeeId)
    }

    // Posted even for an empty array, unlike the joined path.
    postAttendeeUpdate(
        ActionMessage(kind = ActionMessage.Kind.ATTENDEE)
            .apply { withRemoved(removed = leftSet) }
    )

    restoreRecordingStatus()
    // Unlike attendeesLeftAction, a drop also refreshes the roster.
    refreshRoster()
}
