/*
 * Orders roster attendees ascending by sortKey using compareValues, which puts a null key before
 * any non-null key.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RosterAttendee

class AttendeeSortKeyComparator : Comparator<RosterAttendee> {
    override fun compare(o1: RosterAttendee, o2: RosterAttendee): Int = compareValues(
        o1.sortKey,
        o2.sortKey
    )
}
