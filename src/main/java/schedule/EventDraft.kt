package schedule

import java.util.Date

/** A calendar event about to be made for a meeting. */
interface EventDraft {
    val description: String?
    val startDate: Date?
    val endDate: Date?

    /** The meeting's link and id, as the event's description carries them. */
    val meetingLink: String
    val meetingId: Long

    /** True once the draft has a meeting and both dates. */
    val isValid: Boolean
}
