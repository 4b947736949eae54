package schedule

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import java.util.Date

/** What the scheduling screen collects: the room, the dates, a title and a description. */
class MeetingData : EventDraft {
    var title: String? = null
    override var description: String? = null
    var room: ChimeMeetingRoom? = null
    override var startDate: Date? = null
    override var endDate: Date? = null

    override val meetingLink: String
        get() = room?.invitationLink ?: ""
    override val meetingId: Long
        get() = room?.id ?: 0L
    override val isValid: Boolean
        get() = room != null && startDate != null && endDate != null
}
