/*
 * Presents the Chime home screen: it keeps a live list of calendar events that carry meeting URLs
 * and forwards account, meeting-room and meeting requests to ChimeMeetingHandler. Events come from
 * the calendar whose owner account is saved under "calendar_key", and each fetch replaces the
 * contents of eventsLiveData. Observers registered on ON_CREATE tie the parts together: a provider
 * state change re-fetches events, and each new event list arms a single timer that re-fetches when
 * the next event starts or ends. ON_RESUME also re-fetches, and ON_DESTROY removes both observers
 * and cancels the timer. calendarProviders is set in init, and every later access relies on that
 * with !!.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import calendarapi.CalendarEvents
import calendarapi.CalendarLookup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderState
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import livedata.UpdatableLiveData
import util.showMessage
import util.showMessageRes

class ChimeHomePresenter(owner: LifecycleOwner) : BaseObservablePresenterMvx<Any>() {

    private val scope = CoroutineScope(Dispatchers.Main)
    private val meetingHandler = ChimeMeetingHandler.instance
    /**
     * Assigned by updateLifecycleOwner, which init calls, so the !! accesses below depend on
     * construction having finished.
     */
    private var calendarProviders: CalendarLookup? = null

    /**
     * Starts as an empty list rather than null, which is what makes eventsLiveData.value!! in
     * scheduleUpcomingEventsUpdate hold.
     */
    private val eventsLiveData = UpdatableLiveData<List<ChimeCalendarEvent>>(mutableListOf())
    /**
     * Any provider state change, including to null, triggers a full re-fetch of the visible
     * events.
     */
    private val providerObserver = Observer<CalendarProviderState?> { refreshUpcomingEvents() }
    private val eventsObserver = Observer<List<ChimeCalendarEvent>> { scheduleUpcomingEventsUpdate() }

    /**
     * Holds at most one pending refresh timer; it is cancelled before a new one is armed and on
     * ON_DESTROY.
     */
    private var upcomingEventsJob: Job? = null

    private val preferences: SharedPreferences = AndroidUtil.getApplicationContext()
        .getSharedPreferences("calendar", Context.MODE_PRIVATE)

    init {
        updateLifecycleOwner(owner)
    }

    /**
     * Turns the callback query into a suspend call. The provider must invoke the callback exactly
     * once: if it never does, the coroutine stays suspended, and a second call to resume throws
     * IllegalStateException.
     */
    private suspend fun queryEventsInRange(
        ownerAccount: String,
        dateStart: Date,
        dateEnd: Date
    ): List<ChimeCalendarEvent> = suspendCoroutine { continuation ->
        calendarProviders!!.queryEventsInRange(ownerAccount, dateStart, dateEnd) { events ->
            continuation.resume(events)
        }
    }

    private suspend fun queryAccountEvents(ownerAccount: String): List<ChimeCalendarEvent> =
        suspendCoroutine { continuation ->
            calendarProviders!!.queryCurrentEvents(ownerAccount) { events ->
                continuation.resume(events)
            }
        }

    /**
     * Filters the events, allowing only events with meeting URLs
     */
    private fun filterVisibleEvents(events: List<ChimeCalendarEvent>): List<ChimeCalendarEvent> {
        // Keeps the input order and drops every event for which hasMeetingUrl() is false.
        val eventsWithMeetingUrls = arrayListOf<ChimeCalendarEvent>()
        for (event in events) {
            if (event.hasMeetingUrl()) eventsWithMeetingUrls.add(event)
        }
        return eventsWithMeetingUrls
    }

    private fun refreshUpcomingEvents() {
        fetchUpcomingEvents { events: List<ChimeCalendarEvent> ->
            eventsLiveData.update {
                clear()
                addAll(filterVisibleEvents(events))
            }
        }
    }

    fun getUpcomingEvents(): LiveData<List<ChimeCalendarEvent>> {
        return eventsLiveData
    }

    /**
     * Returns "" when nothing was saved yet; fetchUpcomingEvents treats both null and empty as no
     * calendar selected.
     */
    private fun getCalendarKey(): String? =
        preferences.getString("calendar_key", "")

    /**
     * Fetches upcoming calendar events from the selected calendar
     */
    private fun fetchUpcomingEvents(
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) {
        scope.launch {
            val calendarKey = getCalendarKey()
            // With no calendar key the callback is never called, so the visible list keeps its
            // previous contents.
            if (calendarKey.isNullOrEmpty()) return@launch

            val currentDate = Calendar.getInstance().time
            val events = mutableSetOf<ChimeCalendarEvent>()
            // The range query covers the next 24 hours; for example, at 10:00 it ends at 10:00 the
            // following day.
            val dateEnd = Date(currentDate.time.plus(DateUtils.DAY_IN_MILLIS))
            // The two queries run one after the other on the main dispatcher. The set drops an
            // event returned by both only when ChimeCalendarEvent's equality treats the two copies
            // as equal.
            events.addAll(queryEventsInRange(calendarKey, currentDate, dateEnd))
            events.addAll(queryAccountEvents(calendarKey))
            callback(events.toList())
        }
    }

    suspend fun getStoredCalendar(): ChimeCalendar? {
        val prefKey = getCalendarKey()
        // A saved key is tried first; if no calendar matches it, the first calendar the providers
        // report is used instead and saved.
        var calendar = prefKey?.let { calendarProviders!!.getCalendarFor(it) }
        if (calendar != null) return calendar

        val calendars = calendarProviders!!.queryCalendars()
        calendar = calendars.firstOrNull()

        preferences.edit {
            // When no calendar exists this writes null, and SharedPreferences treats that as
            // removing the key.
            putString("calendar_key", calendar?.ownerAccount)
        }
        return calendar
    }

    private fun scheduleUpcomingEventsUpdate() {
        upcomingEventsJob?.cancel()

        // Captures the current list when the timer is armed; the coroutine below works on this
        // snapshot.
        val events = eventsLiveData.value!!
        if (events.isEmpty()) return

        upcomingEventsJob = scope.launch {
            // Example: at 10:00, event A runs 9:30–10:30 and is happening now, and event B runs
            // 11:00–12:00. The upcoming events are just B, so the earliest start is 11:00, while
            // the earliest end across all events is A's 10:30.
            val upcomingEvents = events.filter { !it.isHappeningNow() }
            val earliestEventStartDate = upcomingEvents.minOfOrNull { it.eventStartDate }
            val earliestEventEndDate = events.minOf { it.eventEndDate }

            // In that example 11:00 is not before 10:30, so the target is 10:30 and the delay is
            // 30 minutes. When every event is already happening, the earliest start is null and
            // the earliest end is chosen.
            val targetDate = if (earliestEventStartDate?.before(earliestEventEndDate) == true) {
                earliestEventStartDate
            } else {
                earliestEventEndDate
            }

            val currentDate = Calendar.getInstance().time
            val targetDateDelay = targetDate.time.minus(currentDate.time)
            // If the target time has already passed, no refresh is scheduled; the next refresh
            // then comes from ON_RESUME or a provider state change.
            if (targetDateDelay < 0L) {
                return@launch
            }

            delay(targetDateDelay)
            refreshUpcomingEvents()
        }
    }

    override fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                refreshUpcomingEvents()
            }

            Lifecycle.Event.ON_CREATE -> {
                // observeForever ignores the lifecycle, so both registrations must be undone
                // explicitly on ON_DESTROY.
                eventsLiveData.observeForever(eventsObserver)
                calendarProviders!!.getState().observeForever(providerObserver)
            }

            Lifecycle.Event.ON_DESTROY -> {
                eventsLiveData.removeObserver(eventsObserver)
                calendarProviders!!.getState().removeObserver(providerObserver)

                // Cancelling the timer stops a delayed refresh from firing after destruction.
                upcomingEventsJob?.cancel()
            }

            else -> {}
        }
    }

    override fun updateLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        // calendarProviders is replaced before the base class takes the new owner, so it is
        // already set for lifecycle events delivered after that.
        calendarProviders = ChimeCalendarProviders.create(lifecycleOwner)
        super.updateLifecycleOwner(lifecycleOwner)
    }

    fun loadChimeAccount(callback: (ChimeAccount?, StatusInfo?) -> Unit) {
        meetingHandler.getAccountAsync { account, status ->
            callback(account, status)
            // The caller's callback always runs first; on failure the status message is then
            // shown, or a fallback resource string when that message is empty.
            if (!status.success) {
                val message =
                    status.message.ifEmpty { AndroidUtil.getResources().getString(R.string.chime_unable_to_process) }
                showMessage(message)
            }
        }
    }

    fun fetchMeetingRoom(callback: (ChimeMeetingRoom?, StatusInfo?) -> Unit) {
        meetingHandler.getPersonalMeeting { meetingRoom, statusInfo ->
            callback(meetingRoom, statusInfo)
            if (!statusInfo.success) {
                val message =
                    statusInfo.message.ifEmpty {
                        AndroidUtil.getResources().getString(R.string.chime_unable_to_process)
                    }

                showMessage(message)
            }
        }
    }

    fun startInstantMeeting(callback: (ChimeMeetingRoom?, StatusInfo?) -> Unit) {
        // The new meeting's media region comes from the conferencing region setting.
        val region: String = SoftphoneGuiContext.instance().conferencingRegion.get()
        val meetingRoom = ChimeMeetingRoom(mediaRegion = region)
        meetingHandler.createMeetingFor(meetingRoom) { meeting, status ->
            callback(meeting, status)
            if (status.success) {
                LOG.info("A user can join this meeting using the Id -->" + meeting?.id)
            } else if (status.message.isNotEmpty()) {
                showMessage(status.message)
            } else {
                showMessageRes(R.string.chime_unable_to_process)
            }
        }
    }

    fun joinMeetingById(
        meetingId: Long,
        callback: (ChimeMeetingRoom?, StatusInfo?) -> Unit
    ) {
        // Unlike the other requests, this one shows no message on failure; the outcome goes only
        // to the callback.
        meetingHandler.fetchMeeting(meetingId, false, callback)
    }

    fun getProviderLiveData(): LiveData<CalendarProviderState> {
        return calendarProviders!!.getState()
    }

    fun getCalendarProvider(): CalendarEvents {
        return calendarProviders!!.getEvents()
    }

    companion object {
        val LOG = Log(ChimeHomePresenter::class.java)
    }
}
