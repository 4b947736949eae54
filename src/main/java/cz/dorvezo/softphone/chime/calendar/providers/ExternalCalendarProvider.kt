/*
 * Backs a CalendarProvider with a native platform calendar. Construction fails unless the calendar
 * is available; otherwise it publishes the current provider state and registers an observer whose
 * native callbacks come back into processEventsUpdate and updateState. Calendar and event queries
 * rewrite date arguments in place, bind the arguments into a where clause, and run the native
 * query on Dispatchers.Default under one mutex, then hand the results to callbacks on
 * Dispatchers.Main. deliverEvent stores an event to wait for, and awaitEvent attaches a callback
 * and calls sync. The next successful events update queries the recent ids and completes the wait
 * with the event that has the same meeting URL. release clears the published state and the wait,
 * and unregisters the observer.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.LoginState
import cz.dorvezo.softphone.chime.calendar.data.ProviderState

import java.sql.SQLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import observable.ObservableValue

/**
 * When calendarsStateInfo is null, updateState publishes nothing.
 */
internal abstract class ExternalCalendarProvider(
    @field:JNI final override val calendarType: CalendarType,
    private var calendarsStateInfo: ObservableValue<CalendarProviderState>?
) : CalendarProvider {

    /**
     * Kept so that release passes the same instance to cancelObserveUpdates that init passed to
     * observeUpdates.
     */
    private val observer: ExternalCalendarObserver
    /**
     * processEventsUpdate acts only while both pendingEvent and pendingCallback are set, and every
     * completion path clears both.
     */
    private var pendingEvent: ChimeCalendarEvent? = null
    private var pendingCallback: ((ChimeCalendarEvent?) -> Unit)? = null
    /**
     * The query callbacks run on the main dispatcher, and so does the event-matching code that
     * follows them.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Held around each native query, so calendar and event queries never run at the same time.
     */
    @Volatile
    private var mutex: Mutex = Mutex()

    init {
        // The check runs before anything else, so an unavailable calendar throws
        // IllegalStateException and no observer is registered.
        if (!isAvailable()) {
            throw IllegalStateException("Can't create provider for unavailable calendar ${calendarType.name}")
        }
        // Runs before the observer is registered and publishes the state returned by
        // getProviderState.
        updateState()
        observer = object : ExternalCalendarObserver {
            override val calendarType: CalendarType = this@ExternalCalendarProvider.calendarType
            override fun handleEventsUpdate(update: CalendarEventsUpdate) = processEventsUpdate(update)
            override fun handleStateChange(state: ProviderState) = updateState(state)
        }
        observeUpdates(observer)
    }

    /**
     * Receives native callbacks on updated events.
     */
    private fun processEventsUpdate(update: CalendarEventsUpdate) {
        if (pendingEvent == null || pendingCallback == null) {
            return
        }

        // A failed update, or one with a total count of zero, ends the wait with null.
        if (!update.success || update.totalCount == 0) {
            pendingCallback?.invoke(null)
            pendingEvent = null
            pendingCallback = null
            return
        }

        val selectionArgs = update.recentIds
        // One "id = ?" per recent id, joined by OR, so two ids give "id = ? OR id = ?".
        val selection = buildString {
            selectionArgs.forEach { _ ->
                if (isNotEmpty()) append(" OR ")
                append("id = ?")
            }
        }

        queryEvents(selection, selectionArgs) { events ->
            // An earlier update, or release, may have completed the wait meanwhile.
            val awaited = pendingEvent ?: return@queryEvents
            // Events are matched on meeting URL, not on id, so the callback gets null when no
            // recent event shares the awaited URL.
            val event = events.firstOrNull { it.getMeetingUrl() == awaited.getMeetingUrl() }
            pendingCallback?.invoke(event)
            pendingEvent = null
            pendingCallback = null
        }
    }

    /**
     * Whether the platform provides this calendar.
     */
    @JNI
    override external fun isAvailable(): Boolean

    @JNI
    private external fun observeUpdates(observer: ExternalCalendarObserver)

    open fun setCalendarsState(newState: ObservableValue<CalendarProviderState>?) {
        // Later calls to updateState write into this value, and null stops publishing.
        calendarsStateInfo = newState
    }

    override fun isLoggedIn() = getLoginState() == LoginState.LoggedIn

    override fun queryCalendars(selection: String?, args: Array<String>?, callback: (List<ChimeCalendar>) -> Unit) {
        scope.launch {
            // Rewrites the caller's array in place on the main dispatcher before the query reads
            // it.
            convertDateArgs(args)
            callback(withContext(Dispatchers.Default) { calendarsQueryWork(selection, args) })
        }
    }

    private suspend fun calendarsQueryWork(selection: String?, args: Array<String>?): List<ChimeCalendar> {
        return mutex.withLock {
            queryCalendarsNative(bindSelectionArgs(selection, args)).asList().onEach {
                // Each returned calendar is stamped with this provider's type.
                it.calendarType = calendarType
            }
        }
    }

    @JNI
    private external fun queryCalendarsNative(whereClause: String?): Array<ChimeCalendar>

    @JNI
    external fun isRequestPending(): Boolean

    override fun awaitEvent(callback: (ChimeCalendarEvent?) -> Unit) {
        // Without a delivered event, the callback is neither stored nor invoked, and no sync is
        // started.
        if (pendingEvent != null) {
            pendingCallback = callback
            sync()
        }
    }

    override fun queryEvents(selection: String?, args: Array<String>?, callback: (List<ChimeCalendarEvent>) -> Unit) {
        scope.launch {
            convertDateArgs(args)
            callback(withContext(Dispatchers.Default) { eventsQueryWork(selection, args) })
        }
    }

    private suspend fun eventsQueryWork(selection: String?, args: Array<String>?): List<ChimeCalendarEvent> {
        return mutex.withLock {
            queryEventsNative(bindSelectionArgs(selection, args)).asList()
        }
    }

    @JNI
    private external fun queryEventsNative(whereClause: String?): Array<ChimeCalendarEvent>

    override fun deliverEvent(event: ChimeCalendarEvent) {
        // A callback still waiting from an earlier call is completed with null and dropped, and
        // the new event becomes the one awaited.
        pendingEvent = event
        pendingCallback?.invoke(null)
        pendingCallback = null
    }

    @JNI
    external fun logIn()

    @JNI
    external fun logOut()

    @JNI
    external fun sync()

    override fun release() {
        // Passing null means state changes arriving later are not published.
        setCalendarsState(null)
        pendingEvent = null
        pendingCallback = null
        if (isAvailable()) {
            cancelObserveUpdates(observer)
        }
    }

    open fun getCalendarsState(): ObservableValue<CalendarProviderState>? {
        return calendarsStateInfo
    }

    /**
     * Cancel a previous [observeUpdates].
     */
    @JNI
    private external fun cancelObserveUpdates(observer: ExternalCalendarObserver)

    @JNI
    external fun getLoginState(): LoginState

    @JNI
    external fun getProviderState(): ProviderState

    /**
     * Replaces ? in the selection with the [args], each wrapped in single quotes.
     * Single quotes inside an argument are doubled.
     * Throws [SQLException] if any argument is missing.
     */
    private fun bindSelectionArgs(selection: String?, args: Array<String>?): String {
        // A null or empty selection yields "" and ignores any arguments.
        if (selection.isNullOrEmpty()) {
            return ""
        }
        return buildString {
            append(selection)
            var from = 0
            args?.forEach {
                // Each argument fills the first ? after the values already bound, quoted and with
                // quotes doubled, so "id = ? AND title = ?" with ["1", "O'Neil"] becomes
                // "id = '1' AND title = 'O''Neil'". A ? inside a bound value is left alone.
                val at = indexOf("?", from)
                if (at >= 0) {
                    val quoted = "'${it.replace("'", "''")}'"
                    replace(at, at + 1, quoted)
                    from = at + quoted.length
                }
            }
            // Arguments beyond the last ? are ignored. A ? left unbound, as in "a = ? AND b = ?"
            // with one argument, raises SQLException.
            if (indexOf("?", from) >= 0) {
                throw SQLException("Incomplete query arguments.")
            }
        }
    }

    /**
     * Converts arguments with the `:date` suffix to [Timestamp] values.
     */
    private fun convertDateArgs(args: Array<String>?) {
        if (args.isNullOrEmpty()) {
            return
        }
        for (i in args.indices) {
            val arg = args[i]
            if ("[0-9]*:date".toRegex().matches(arg)) {
                // For example, "5000:date" is replaced with the string form of
                // Timestamp.fromMillis(5000).value.
                args[i] = Timestamp.fromMillis(arg.replace(":date", "").toLong()).value.toString()
            }
        }
    }

    /**
     * When called without an argument, the default queries the native provider state, which is
     * then stored under this calendarType in the internal map.
     */
    private fun updateState(state: ProviderState = getProviderState()) {
        getCalendarsState()?.update {
            it.internal[calendarType] = state
        }
    }
}
