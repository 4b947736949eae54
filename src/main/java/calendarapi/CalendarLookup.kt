/*
 * Declares the calendar access that the meetings code uses: callback lookups of calendars and
 * events, the provider's event actions, provider state, availability and login. Both suspend
 * variants wrap their callback form in suspendCoroutine and resume with whatever the callback
 * delivers. The callback must therefore fire exactly once: a second call throws
 * IllegalStateException, and no call leaves the coroutine suspended for good.
 */
package calendarapi

import androidx.lifecycle.LiveData
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderState
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The calendars of the logged-in providers: their calendars and events, log in and out, state.
 */
interface CalendarLookup {
    fun getCalendarFor(account: String, callback: (ChimeCalendar?) -> Unit)

    suspend fun getCalendarFor(account: String): ChimeCalendar? =
        suspendCoroutine { continuation -> getCalendarFor(account) { continuation.resume(it) } }

    fun queryCalendars(callback: (List<ChimeCalendar>) -> Unit)

    suspend fun queryCalendars(): List<ChimeCalendar> =
        suspendCoroutine { continuation -> queryCalendars { continuation.resume(it) } }

    fun queryEventsInRange(ownerAccount: String?, dateBegin: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun queryCurrentEvents(ownerAccount: String?, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun queryEventsAround(dateStart: Date, dateEnd: Date, margin: Long, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun queryOverlappingEvents(dateBegin: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getEvents(): CalendarEvents

    /**
     * LiveData, so observers get the current provider state and each later change on the main
     * thread.
     */
    fun getState(): LiveData<CalendarProviderState>

    fun isAvailable(calendarType: CalendarType): Boolean

    fun isLoggedIn(calendarType: CalendarType): Boolean

    fun logIn(calendarType: CalendarType)

    fun logOut(calendarType: CalendarType)
}
