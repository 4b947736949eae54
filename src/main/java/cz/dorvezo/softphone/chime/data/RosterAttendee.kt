package cz.dorvezo.softphone.chime.data

import cz.dorvezo.softphone.chime.role.UserRole

/** An attendee of the running meeting as the meeting screen shows it. */
class RosterAttendee(val id: AttendeeId, val externalId: ChimeAttendeeExternalUserId, var name: String, val local: Boolean) {
    var role = UserRole.NONE
    var muted = false
    var videoOn = false
    var speaking = false
    var pinned = false
    /** The tile shows the moderator's actions for this attendee. */
    var optionsShown = false

    /** Present and not this user: someone the speaker view can show. */
    fun isActive(): Boolean = !local
}
