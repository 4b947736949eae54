package cz.dorvezo.softphone.chime.controller

import g2.a_2

/**
 * Creates and launches a coroutine which updates the muted status of given
 * [attendees] to the given [muted] value.
 */
fun muteAttendees(
    attendees: Array<a_2>,
    controller: MeetingController,
    muted: Boolean
) = controller.launch {
    val ids = attendees.map(a_2::b).toSet()

    var changed = false
    ids.forEach { id ->
        controller.meetingModel.speakers[id]?.let { speaker ->
            controller.meetingModel.speakers[id] = speaker.copy(muted = muted)
            changed = true
        }
    }

    // Posts only when at least one known speaker was updated; the message still carries every
    // given id, including ones not found in speakers.
    if (changed) {
        val message = DataMessage(DataMessage.Type.ATTENDEE)
        message.attendeeIds = ids
        controller.postAttendeeUpdate(message)
    }
}
