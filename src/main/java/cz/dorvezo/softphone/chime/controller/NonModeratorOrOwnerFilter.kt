package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole

/**
 * Returns true if the attendee is neither a moderator nor an owner.
 */
private object NonModeratorOrOwnerFilter : (RosterAttendee) -> Boolean {
    /**
     * Passes RECORDER and every other role; keep in step with ModeratorOrOwnerFilter.
     */
    override fun invoke(activeSpeaker: RosterAttendee): Boolean =
        activeSpeaker.role != UserRole.MODERATOR && activeSpeaker.role != UserRole.OWNER
}
