package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole

import g2.a_2

/**
 * Updates the model by adding the joined attendees in cached list of
 * attendees and sends the updated through events
 * @param attendees array of attendees who joined the meeting
 */
private suspend fun MeetingController.attendeesJoinedAction(
    attendees: Array<out a_2>,
) {
    val joinedSet = mutableSetOf<String>()
    // recorders are not added as attendees
    val joinedAttendees = attendees.filterNot { UserRole.of(it.c()) == UserRole.RECORDER }
    joinedAttendees.forEach { attendeeLocal ->
        val joinedId = RosterAttendee.toInternalId(attendeeLocal.b())
        val external: ChimeMeetingAttendee? =
            meetingModel.meeting.chimeAttendees.firstOrNull { it.attendeeId == attendeeLocal.b() }
        // An attendee with no match in the meeting gets an empty external id.
        val externalId = external?.externalId.orEmpty()
        val isLocalAttendee = joinedId == meetingModel.localAttendeeId
        joinedSet.add(joinedId)
        // An attendee already cached keeps its entry but is still reported as added.
        if (meetingModel.attendees[joinedId] == null) {
            meetingModel.attendees.put(
                joinedId, RosterAttendee.create(
                    externalId = externalId, local = isLocalAttendee, attendee = attendeeLocal
                )
            )
        }
    }

    // An empty or recorder-only batch posts nothing and leaves the end timer running.
    if (joinedSet.isNotEmpty()) {
        postAttendeeUpdate(ActionMessage(ActionMessage.Kind.ATTENDEE).also { add ->
            add.added = joinedSet
        })
        cancelEndMeetingTimer()
        restoreRecordingStatus()
        // Only joins that include someone besides the local attendee are tracked.
        if (joinedSet.any { it != meetingModel.localAttendeeId }) {
            analytics.track("attendee_joins")
        }

        refreshAttendees()
    }
}
