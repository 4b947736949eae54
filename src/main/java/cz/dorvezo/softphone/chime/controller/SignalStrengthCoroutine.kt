package cz.dorvezo.softphone.chime.controller

import g2.i_2

/**
 * Creates and launches a coroutine which updates the signal strengths of
 * attendees using the given [signalUpdates].
 */
fun updateSignalStrengths(
    signalUpdates: Array<i_2>,
    controller: MeetingController
) = controller.launch {
    // A set, so several updates for one attendee list its id once.
    val ids = mutableSetOf<AttendeeId>()
    signalUpdates.forEach { signalUpdate ->
        val attendeeInfo = signalUpdate.a()
        val signalStrength = signalUpdate.b()
        if (controller.updateSignalStrength(attendeeInfo.b(), signalStrength)) {
            ids.add(attendeeInfo.b())
        }
    }

    // An empty array or no accepted update posts nothing.
    if (ids.isNotEmpty()) {
        val message = DataMessage(DataMessage.Type.ATTENDEE)
        message.attendeeIds = ids
        controller.postAttendeeUpdate(message)
    }
}
