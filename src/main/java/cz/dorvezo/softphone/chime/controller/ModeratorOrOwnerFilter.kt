package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole

/**
 * Returns true if the attendee is a moderator or owner.
 */
private object ModeratorOrOwnerFilter : (RosterAttendee) -> Boolean {
    /**
     * Exact complement of NonModeratorOrOwnerFilter, so together they split any roster in two.
     */
    override fun invoke(activeSpeaker: RosterAttendee): Boolean =
        activeSpeaker.role == UserRole.MODERATOR || activeSpeaker.role == UserRole.OWNER
}
