package meetings

import schedule.EventDraft

/** The meeting reference a calendar event carries: the link, then "Id:" and the meeting id last. */
object MeetingIds {
    @JvmStatic
    fun generateId(draft: EventDraft): String = "${draft.meetingLink}\nId: ${draft.meetingId}"
}
