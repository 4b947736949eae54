/*
 * Predicate that accepts a roster attendee only when its role equals the role fixed at
 * construction.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole

private class RoleFilter(private val role: UserRole) : (RosterAttendee) -> Boolean {
    override fun invoke(activeSpeaker: RosterAttendee): Boolean = activeSpeaker.role == role
}
