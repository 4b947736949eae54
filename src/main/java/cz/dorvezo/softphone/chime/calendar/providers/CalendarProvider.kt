/*
 * A contract for calendar providers. Implementations supply their type, availability, login state
 * and callback-based queries of calendars and events. The interface adds suspend forms of those
 * queries and default calendar-app intents for opening an event, opening a day and creating an
 * event. deliverEvent and awaitEvent pair up: the event handed to the calendar app is later
 * returned to whoever awaits it.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * One calendar service (Google, Office 365): its calendars and events, and the calendar app's
 * intents for them.
 */
interface CalendarProvider {
    val calendarType: CalendarType

    fun isAvailable(): Boolean

    fun isLoggedIn(): Boolean

    fun queryCalendars(selection: String?, args: Array<String>?, callback: (List<ChimeCalendar>) -> Unit)

    /**
     * Bridges the callback into a coroutine. The callback must fire exactly once: a second call
     * makes resume throw, and no call leaves the caller suspended.
     */
    suspend fun queryCalendars(selection: String?, args: Array<String>?): List<ChimeCalendar> =
        suspendCoroutine { continuation -> queryCalendars(selection, args) { continuation.resume(it) } }

    fun queryEvents(selection: String?, args: Array<String>?, callback: (List<ChimeCalendarEvent>) -> Unit)

    suspend fun queryEvents(selection: String?, args: Array<String>?): List<ChimeCalendarEvent> =
        suspendCoroutine { continuation -> queryEvents(selection, args) { continuation.resume(it) } }

    /** The event handed to the calendar app, awaited by [awaitEvent]. */
    fun deliverEvent(event: ChimeCalendarEvent)

    /** Calls back with the delivered event once the calendar app has created it, or null. */
    fun awaitEvent(callback: (ChimeCalendarEvent?) -> Unit)

    fun release()

    /**
     * Appends the event id as the last path segment of the events content URI. The nullable return
     * lets a provider offer no intent.
     */
    fun getOpenEventIntent(event: ChimeCalendarEvent): Intent? =
        Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Events.CONTENT_URI, event.id))

    /**
     * Builds the calendar content URI with the path time/<millis>; a date 1 000 000 ms after the
     * epoch gives …/time/1000000.
     */
    fun getOpenCalendarIntent(date: Date): Intent? = Intent(
        Intent.ACTION_VIEW,
        CalendarContract.CONTENT_URI.buildUpon().appendPath("time").appendPath(date.time.toString()).build()
    )

    /**
     * The calendar id picks the target calendar; begin and end go as epoch milliseconds taken from
     * the event's dates.
     */
    fun getCreateEventIntent(calendar: ChimeCalendar, event: ChimeCalendarEvent): Intent =
        Intent(Intent.ACTION_INSERT, Events.CONTENT_URI)
            .putExtra(Events.CALENDAR_ID, calendar.id)
            .putExtra(Events.TITLE, event.title)
            .putExtra(Events.DESCRIPTION, event.description)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.eventStartDate.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.eventEndDate.time)
}
