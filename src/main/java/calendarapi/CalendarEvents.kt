package calendarapi

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import java.util.Date

/**
 * Events through the provider's calendar app: create one there, open one, open a date.
 */
interface CalendarEvents {
    fun scheduleEvent(event: ChimeCalendarEvent, callback: (ChimeCalendarEvent?) -> Unit)

    fun openEvent(event: ChimeCalendarEvent)

    fun openCalendar(ownerAccount: String, date: Date)
}
