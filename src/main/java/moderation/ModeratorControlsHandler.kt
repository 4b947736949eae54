package moderation

import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.role.UserRole

/** A moderator's actions on the meeting's attendees: options, remove, moderator rights, focus. */
class ModeratorControlsHandler(
    private val controller: MeetingController,
    private val onResult: (StatusInfo) -> Unit,
    private val showProgress: (Boolean) -> Unit
) {
    private val handler = ChimeMeetingHandler.instance

    /** Focuses the speaker layout on the attendee, or lets it follow the speaker again. */
    fun selectAttendee(id: String) = controller.pinAttendee(id)

    /** Opens the attendee's moderator options when this user moderates the room and it is someone else. */
    fun showAttendeeOptions(room: ChimeMeetingRoom?, id: String) {
        val attendee = controller.getAttendeeMap()[id] ?: return
        if (room != null && canModerate(room) && !attendee.local) controller.showOptions(id, true)
    }

    fun closeAttendeeOptions(attendeeId: String) = controller.showOptions(attendeeId, false)

    /** Removes the attendee from the meeting. */
    fun removeAttendee(id: String) {
        closeAttendeeOptions(id)
        showProgress(true)
        handler.removeAttendee(id, controller.getMeetingId()) { onResult(it) }
    }

    /** Gives the attendee moderator rights in the room. */
    fun assignModerator(room: ChimeMeetingRoom?, id: String) {
        val attendee = controller.getAttendeeMap()[id] ?: return
        if (room == null) return
        closeAttendeeOptions(id)
        showProgress(true)
        handler.assignModeratorTo(room.id, attendee.externalId) { updated, status ->
            if (status.success) controller.updateRoom(updated)
            onResult(status)
        }
    }

    private fun canModerate(room: ChimeMeetingRoom) = room.myRole == UserRole.OWNER || room.myRole == UserRole.MODERATOR
}
