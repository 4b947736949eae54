/*
 * Orders roster attendees ascending by sortKey with compareValues; a null key sorts before any
 * non-null key.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RosterAttendee

class AttendeeSortKeyComparatorAlt : Comparator<RosterAttendee> {
    override fun compare(o1: RosterAttendee, o2: RosterAttendee): Int = compareValues(
        o1.sortKey,
        o2.sortKey
    )
}
