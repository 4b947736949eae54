/*
 * Gathers the Google and Office 365 calendar providers behind the CalendarLookup and
 * CalendarEvents interfaces and ties them to an activity's or fragment's lifecycle. An instance
 * made through create observes its owner: in onCreate it builds the providers and registers an
 * activity result launcher, and in onDestroy it cancels its coroutine scope and releases the
 * providers. Each query builds a SQL-like selection with date arguments from formatDate. It runs
 * in a main-thread coroutine over the logged-in providers and passes the merged list to a
 * callback. Scheduling launches a calendar UI, and ResultCallback then hands the caller's callback
 * to the provider's awaitEvent.
 */
package cz.dorvezo.softphone.chime.calendar

import android.app.Activity
import android.content.ActivityNotFoundException
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderState
import cz.dorvezo.softphone.chime.calendar.providers.ChimeCalendarContracts
import cz.dorvezo.softphone.chime.calendar.providers.ExternalCalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.GoogleCalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.Office365CalendarProvider
import calendarapi.CalendarEvents
import calendarapi.CalendarLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import conferencing.ChimeConferencing
import livedata.StateLiveData
import java.util.Calendar
import java.util.Date

class ChimeCalendarProviders private constructor(
    private val lifecycleOwner: LifecycleOwner,
) : CalendarLookup, CalendarEvents, DefaultLifecycleObserver {

    companion object {
        private val log = Log(ChimeCalendarProviders::class.java)
        private val supportedTypes = setOf(CalendarType.GOOGLE, CalendarType.OFFICE_365)

        fun create(lifecycleOwner: LifecycleOwner): CalendarLookup {
            // Fails with IllegalStateException once the owner has reached STARTED. The launcher is
            // registered against the owner in onCreate, and ActivityResultRegistry rejects
            // registration for an owner that has already started.
            check(!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                "ChimeCalendarProviders: provider interface should be created before lifecycle owner state : ${Lifecycle.State.CREATED.name}"
            }
            // Also throws when conferencing is disabled for the app context, so no instance exists
            // in that case.
            check(ChimeConferencing.isEnabled(AndroidUtil.getContext())) {
                "Can't create calendar provider interface as Chime conferencing is disabled."
            }
            return ChimeCalendarProviders(lifecycleOwner = lifecycleOwner)
        }
    }

    inner class ScheduleRequest(
        val calendar: ChimeCalendar,
        val event: ChimeCalendarEvent,
    )

    /**
     * A one-shot holder for the action that runs when the calendar UI returns; the String result
     * itself is ignored.
     */
    inner class ResultCallback : ActivityResultCallback<String> {
        private var callback: (() -> Unit)? = null

        /**
         * Overwrites any pending action, so a second scheduleEvent before a result arrives drops
         * the first caller's action.
         */
        fun setCallback(runnable: () -> Unit) {
            callback = runnable
        }

        override fun onActivityResult(result: String?) {
            callback?.invoke()
            // Cleared after running, so a later result with no new scheduleEvent invokes nothing.
            callback = null
        }
    }

    /**
     * Stays null until onCreate finds a registry; scheduleEvent does nothing while it is null.
     */
    private var launcher: ActivityResultLauncher<ScheduleRequest>? = null
    /**
     * Filled in onCreate and emptied in onDestroy, so lookups outside that span find no provider.
     */
    private val providers = mutableSetOf<CalendarProvider>()
    /**
     * Handed to each provider constructor and exposed read-only through getState.
     */
    private val state = StateLiveData(CalendarProviderState())
    /**
     * Once it is cancelled in onDestroy, later launches never run their bodies, so their callbacks
     * are never called.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val resultCallback = ResultCallback()

    init {
        // An owner that is already CREATED gets onCreate dispatched as soon as the observer is
        // added.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    private fun findProvider(calendarType: CalendarType): CalendarProvider? {
        return providers.firstOrNull { it.calendarType == calendarType }
    }

    // Date value in the form the providers compare against in selections
    private fun formatDate(date: Date): String = "${date.time}:date"

    /**
     * A constructor that throws IllegalStateException leaves that type out. findProvider then
     * returns null for it, and isAvailable and isLoggedIn report false.
     */
    private fun createProviders() {
        for (calendarType in supportedTypes) {
            try {
                when (calendarType) {
                    CalendarType.OFFICE_365 -> providers.add(Office365CalendarProvider(state))
                    CalendarType.GOOGLE -> providers.add(GoogleCalendarProvider(state))
                    else -> continue
                }
            } catch (e: IllegalStateException) {
                log.info("Calendar is not available : ${e.message}")
            }
        }
    }

    /**
     * Returns false only when launching throws ActivityNotFoundException. A null launcher also
     * yields true, so scheduleEvent checks for null first.
     */
    private fun launchCalendarUi(request: ScheduleRequest): Boolean {
        var result = false
        try {
            launcher?.launch(request)
            result = true
        } catch (e: ActivityNotFoundException) {
            log.error("ERROR: Can't launch calendar UI due to : ${e.message}")
        }
        return result
    }

    private fun queryCalendars(
        selection: String?,
        selectionArgs: Array<String>?,
        callback: (List<ChimeCalendar>) -> Unit,
    ) {
        scope.launch {
            val calendars = mutableListOf<ChimeCalendar>()
            // Iterates a copy of the provider set and skips providers that are not logged in; an
            // empty list is still delivered.
            for (provider in providers.toSet()) {
                if (provider.isLoggedIn()) {
                    calendars.addAll(provider.queryCalendars(selection, selectionArgs))
                }
            }
            callback.invoke(calendars)
        }
    }

    private fun queryEvents(
        ownerAccount: String?,
        selection: String?,
        selectionArgs: Array<String>?,
        callback: (List<ChimeCalendarEvent>) -> Unit,
    ) {
        scope.launch {
            val events = mutableListOf<ChimeCalendarEvent>()
            val providerSet = mutableSetOf<CalendarProvider>()
            // Null or empty means every provider, as the callers' selections take it. Any other
            // value narrows to the provider of that account's calendar, or to none, giving an empty
            // list.
            if (ownerAccount.isNullOrEmpty()) {
                for (provider in providers.toSet()) {
                    providerSet.add(provider)
                }
            } else {
                val calendar = getCalendarFor(ownerAccount)
                val provider = calendar?.let { findProvider(it.calendarType) }
                if (provider != null) {
                    providerSet.add(provider)
                }
            }
            // Each remaining logged-in provider receives the selection and arguments unchanged.
            for (provider in providerSet) {
                if (provider.isLoggedIn()) {
                    events.addAll(provider.queryEvents(selection, selectionArgs))
                }
            }
            callback.invoke(events)
        }
    }

    private fun releaseProviders() {
        for (provider in providers) {
            provider.release()
        }
        providers.clear()
    }

    /**
     * Passes the first calendar whose owner account matches across all logged-in providers, or
     * null when none matches.
     */
    override fun getCalendarFor(account: String, callback: (ChimeCalendar?) -> Unit) {
        queryCalendars("ownerAccount = ?", arrayOf(account)) { calendars ->
            callback(calendars.firstOrNull())
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        createProviders()
        // Only a ComponentActivity or a fragment's host activity supplies a registry. For any
        // other owner the method returns here and launcher stays null.
        val registry = when (owner) {
            is ComponentActivity -> owner.activityResultRegistry
            is Fragment -> owner.requireActivity().activityResultRegistry
            else -> null
        } ?: return
        // The contract resolves a calendar type to its provider with !!, so it requires that a
        // provider was built for every type it is given.
        launcher = registry.register(
            toString(),
            owner,
            ChimeCalendarContracts.CreateEventContract { findProvider(it)!! },
            resultCallback
        )
    }

    override fun getEvents(): CalendarEvents = this

    override fun openEvent(event: ChimeCalendarEvent) {
        scope.launch {
            val calendar = getCalendarFor(event.ownerAccount) ?: return@launch
            val provider = findProvider(calendar.calendarType) ?: return@launch
            if (provider.isLoggedIn()) {
                // Re-queries by id within the event's account and opens the event only if the
                // provider still returns it.
                queryEvents(event.ownerAccount, "id = ?", arrayOf(event.id)) {
                    if (it.isNotEmpty()) {
                        provider.getOpenEventIntent(event)?.let { i ->
                            if (lifecycleOwner is Activity) {
                                lifecycleOwner.startActivity(i)
                            } else if (lifecycleOwner is Fragment) {
                                lifecycleOwner.requireActivity().startActivity(i)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun logOut(calendarType: CalendarType) {
        findProvider(calendarType)?.let { provider ->
            if (provider is ExternalCalendarProvider && provider !is GoogleCalendarProvider) {
                provider.logOut()
            }
        }
    }

    override fun queryCurrentEvents(ownerAccount: String?, callback: (List<ChimeCalendarEvent>) -> Unit) {
        val now = Calendar.getInstance().time
        val selection: String
        val selectionArgs: Array<String>
        if (ownerAccount.isNullOrEmpty()) {
            // For example, at now = 5000 ms the only argument is "5000:date", which matches events
            // whose start and end enclose that moment, across every provider.
            selectionArgs = arrayOf(formatDate(now))
            selection = "( ? BETWEEN eventStartDate AND eventEndDate )"
        } else {
            selectionArgs = arrayOf(formatDate(now), ownerAccount)
            selection = "( ? BETWEEN eventStartDate AND eventEndDate ) AND ownerAccount = ?"
        }
        queryEvents(ownerAccount, selection, selectionArgs, callback)
    }

    override fun logIn(calendarType: CalendarType) {
        val provider = findProvider(calendarType)
        if (provider != null && !provider.isLoggedIn()) {
            // Google is tested first, so it gets signIn even if it is also an
            // ExternalCalendarProvider.
            if (provider is GoogleCalendarProvider) {
                provider.signIn()
            } else if (provider is ExternalCalendarProvider) {
                provider.logIn()
            }
        }
    }

    override fun queryCalendars(callback: (List<ChimeCalendar>) -> Unit) {
        queryCalendars(null, null, callback)
    }

    override fun queryEventsAround(
        dateStart: Date,
        dateEnd: Date,
        margin: Long,
        callback: (List<ChimeCalendarEvent>) -> Unit,
    ) {
        // Matches events that end within the margin before dateStart or start within the margin
        // after dateEnd. For example, start 10000, end 20000 and margin 500 give the bounds 9500,
        // 10000, 20000 and 20500, each with ":date" appended. An event ending at 9800 matches, as
        // does one starting at 20300, but one running from 12000 to 15000 does not.
        queryEvents(null,
            "( eventEndDate BETWEEN ? AND ? ) OR ( eventStartDate BETWEEN ? AND ? )",
            arrayOf(
                formatDate(Date(dateStart.time - margin)),
                formatDate(dateStart),
                formatDate(dateEnd),
                formatDate(Date(dateEnd.time + margin))
            ),
            callback
        )
    }

    override fun isLoggedIn(calendarType: CalendarType) = findProvider(calendarType)?.isLoggedIn() == true

    override fun openCalendar(ownerAccount: String, date: Date) {
        scope.launch {
            // Stops silently when the account has no calendar or provider, or the provider is
            // logged out.
            val calendar = getCalendarFor(ownerAccount) ?: return@launch
            val provider = findProvider(calendar.calendarType) ?: return@launch
            if (provider.isLoggedIn()) {
                provider.getOpenCalendarIntent(date)?.let {
                    if (lifecycleOwner is Activity) {
                        lifecycleOwner.startActivity(it)
                    } else if (lifecycleOwner is Fragment) {
                        lifecycleOwner.requireActivity().startActivity(it)
                    }
                }
            }
        }
    }

    override fun getState(): LiveData<CalendarProviderState> {
        return state
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Cancelling first stops pending query coroutines before their providers are released and
        // the set is cleared.
        scope.cancel()
        releaseProviders()
    }

    override fun isAvailable(calendarType: CalendarType) = findProvider(calendarType)?.isAvailable() == true

    override fun queryEventsInRange(
        ownerAccount: String?,
        dateBegin: Date,
        dateEnd: Date,
        callback: (List<ChimeCalendarEvent>) -> Unit,
    ) {
        val selection: String
        val selectionArgs: Array<String>
        // Only the start is tested. With begin 1000 and end 2000, an event running from 500 to
        // 1500 is left out.
        if (ownerAccount.isNullOrEmpty()) {
            selectionArgs = arrayOf(formatDate(dateBegin), formatDate(dateEnd))
            selection = "( eventStartDate BETWEEN ? AND ? )"
        } else {
            selectionArgs = arrayOf(formatDate(dateBegin), formatDate(dateEnd), ownerAccount)
            selection = "( eventStartDate BETWEEN ? AND ? ) AND ownerAccount = ?"
        }
        queryEvents(ownerAccount, selection, selectionArgs, callback)
    }

    override fun scheduleEvent(event: ChimeCalendarEvent, callback: (ChimeCalendarEvent?) -> Unit) {
        scope.launch {
            if (launcher == null) {
                return@launch
            }
            // Returns without calling the callback when any lookup fails or the provider is logged
            // out; only a failed launch reports null.
            val calendar = getCalendarFor(event.ownerAccount) ?: return@launch
            val provider = findProvider(calendar.calendarType) ?: return@launch
            if (provider.isLoggedIn()) {
                if (launchCalendarUi(ScheduleRequest(calendar, event))) {
                    provider.deliverEvent(event)
                    // The action is set in the same main-thread pass as the launch, before the
                    // registry can deliver a result.
                    resultCallback.setCallback {
                        provider.awaitEvent(callback)
                    }
                } else {
                    callback.invoke(null)
                }
            }
        }
    }

    override fun queryOverlappingEvents(
        dateBegin: Date,
        dateEnd: Date,
        callback: (List<ChimeCalendarEvent>) -> Unit,
    ) {
        val args = mutableListOf<String>()
        // The three begin/end pairs fill the six placeholders in order. With begin 100 and end
        // 200, an event from 50 to 250 matches by enclosing begin, one from 150 to 300 by
        // enclosing end, and one from 120 to 180 by lying wholly inside the range.
        repeat(3) {
            args.add(formatDate(dateBegin))
            args.add(formatDate(dateEnd))
        }
        queryEvents(null,
            "(( ? BETWEEN eventStartDate AND eventEndDate ) OR ( ? BETWEEN eventStartDate AND eventEndDate )) OR " +
                    "(( eventStartDate BETWEEN ? AND ? ) AND ( eventEndDate BETWEEN ? AND ? ))", args.toTypedArray(), callback
        )
    }
}
