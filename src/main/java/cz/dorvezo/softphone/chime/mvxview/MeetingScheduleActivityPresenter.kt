/*
 * Turns an event draft into a calendar event tied to the calendar key saved by the settings
 * screen. It also wraps the provider's callback-based event queries as suspend functions. Each
 * query suspends until the provider calls back with its list.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import meetings.MeetingIds
import schedule.EventDraft
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MeetingScheduleActivityPresenter(owner: LifecycleOwner) :
    BaseObservablePresenterMvx<Any>(owner) {

    private val preferences: SharedPreferences =
        AndroidUtil.getApplicationContext().getSharedPreferences(
            "calendar",
            Context.MODE_PRIVATE
        )

    private val calendarProvider = ChimeCalendarProviders.create(owner)

    /**
     * Ten minutes, passed to the provider as the window for loadEventsNear.
     */
    private val durationMillis = 10 * DateUtils.MINUTE_IN_MILLIS

    fun buildEvent(data: EventDraft): ChimeCalendarEvent? {
        // Returns null for an invalid draft or when no calendar has been chosen (null or empty
        // key). The dates are force-unwrapped, so a valid draft must have both set.
        if (!data.isValid) return null

        val calendarKey = getCalendarKey()
        if (calendarKey.isNullOrEmpty()) return null


        return ChimeCalendarEvent(
            "",
            "",
            calendarKey,
            data.description,
            MeetingIds.generateId(data),
            data.startDate!!,
            data.endDate!!
        )
    }

    val currentCalendar
        get() = calendarProvider.getEvents()

    /**
     * The provider callback must fire exactly once. Resuming a suspendCoroutine continuation twice
     * throws IllegalStateException, and never resuming it leaves the caller suspended.
     */
    suspend fun loadEventsNear(
        startDate: Date,
        endDate: Date,
    ): List<ChimeCalendarEvent> = suspendCoroutine { continuation ->
        calendarProvider.queryEventsAround(startDate, endDate, durationMillis) {
            continuation.resume(it)
        }
    }

    suspend fun loadEventsBetween(
        startDate: Date,
        endDate: Date,
    ): List<ChimeCalendarEvent> = suspendCoroutine { continuation ->
        calendarProvider.queryOverlappingEvents(startDate, endDate) {
            continuation.resume(it)
        }
    }

    fun getCalendarKey(): String? {
        // Reads the same preferences file and key that ChimeSettingsPresenter.buildChanges writes.
        return preferences.getString("calendar_key", "")
    }


}
