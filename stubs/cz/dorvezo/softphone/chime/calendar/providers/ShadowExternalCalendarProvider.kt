// Stands in for the softphone's native calendar core behind ExternalCalendarProvider (it can't be
// had): per provider an SQLite store of calendars and events that runs the providers' where
// clauses as given, availability, login (the native Office 365 sign-in that logIn starts), provider
// state, and sync, which tells the observers of the events added since the last sync. Callbacks
// reach the main looper.
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.LoginState
import cz.dorvezo.softphone.chime.calendar.data.ProviderState
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Implements(ExternalCalendarProvider::class)
open class ShadowExternalCalendarProvider {
    @RealObject
    private lateinit var provider: ExternalCalendarProvider

    private val type get() = provider.calendarType

    @Implementation
    protected fun isAvailable(): Boolean = type in available

    @Implementation
    protected fun observeUpdates(observer: ExternalCalendarObserver) {
        observers.add(observer)
    }

    @Implementation
    protected fun cancelObserveUpdates(observer: ExternalCalendarObserver) {
        observers.remove(observer)
    }

    @Implementation
    protected fun getLoginState(): LoginState = loginStates[type] ?: LoginState.LoggedOut

    @Implementation
    protected fun getProviderState(): ProviderState = providerStates[type] ?: ProviderState.Idle

    /**
     * This stub sets LoggedIn at once and posts the state change to the observers, with no sign-in
     * step in between.
     */
    @Implementation
    protected fun logIn() = setLoginState(LoginState.LoggedIn)

    @Implementation
    protected fun logOut() = setLoginState(LoginState.LoggedOut)

    @Implementation
    protected fun sync() {
        val ids = newIds.remove(type).orEmpty().toTypedArray()
        setProviderState(type, ProviderState.Syncing)
        notify { it.onEventsUpdated(type.value, CalendarEventsUpdate(ids.size, ids, true)) }
        setProviderState(type, ProviderState.Idle)
    }

    @Implementation
    protected fun queryCalendarsNative(whereClause: String?): Array<ChimeCalendar> =
        query(type, "calendars", whereClause) { ChimeCalendar(it.getString(0), it.getString(1), it.getString(2)) }
            .toTypedArray()

    @Implementation
    protected fun queryEventsNative(whereClause: String?): Array<ChimeCalendarEvent> =
        query(type, "events", whereClause) {
            ChimeCalendarEvent(
                it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4),
                Date(it.getLong(5)), Date(it.getLong(6))
            )
        }.toTypedArray()

    private fun setLoginState(state: LoginState) {
        loginStates[type] = state
        setProviderState(type, getProviderState())
    }

    companion object {
        /** The calendars the platform provides. */
        val available = mutableSetOf(CalendarType.GOOGLE, CalendarType.OFFICE_365)
        private val loginStates = mutableMapOf<CalendarType, LoginState>()
        private val providerStates = mutableMapOf<CalendarType, ProviderState>()
        private val observers = mutableListOf<ExternalCalendarObserver>()
        private val stores = ConcurrentHashMap<CalendarType, SQLiteDatabase>()
        private val newIds = mutableMapOf<CalendarType, MutableList<String>>()

        @Resetter
        @JvmStatic
        fun reset() {
            stores.values.forEach { it.close() }
            listOf(loginStates, providerStates, stores, newIds).forEach { it.clear() }
            observers.clear()
            available.addAll(CalendarType.values().filter { it != CalendarType.NONE })
        }

        private fun store(type: CalendarType) = stores.getOrPut(type) {
            SQLiteDatabase.create(null).apply {
                execSQL("CREATE TABLE calendars (id TEXT PRIMARY KEY, name TEXT, ownerAccount TEXT)")
                execSQL(
                    "CREATE TABLE events (id TEXT PRIMARY KEY, calendarId TEXT, ownerAccount TEXT, title TEXT, " +
                        "description TEXT, eventStartDate INTEGER, eventEndDate INTEGER)"
                )
            }
        }

        private fun <T> query(type: CalendarType, table: String, where: String?, row: (Cursor) -> T): List<T> {
            val sql = "SELECT * FROM $table" + if (where.isNullOrEmpty()) "" else " WHERE $where"
            return store(type).rawQuery(sql, null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(row(cursor)) }
            }
        }

        private fun setProviderState(type: CalendarType, state: ProviderState) {
            providerStates[type] = state
            notify { it.onStateChanged(type.value, state) }
        }

        private fun notify(call: (ExternalCalendarObserver) -> Unit) {
            val targets = observers.toList()
            Handler(Looper.getMainLooper()).post { targets.forEach(call) }
        }

        fun addCalendar(type: CalendarType, id: String, name: String, ownerAccount: String) {
            store(type).insertOrThrow("calendars", null, ContentValues().apply {
                put("id", id)
                put("name", name)
                put("ownerAccount", ownerAccount)
            })
        }

        /** Adds an event to the calendar of that id, in whichever provider's store holds it; gives its id. */
        fun addEvent(calendarId: String, title: String?, description: String?, start: Long, end: Long): String {
            val (type, owner) = stores.firstNotNullOf { (type, db) ->
                db.rawQuery("SELECT ownerAccount FROM calendars WHERE id = ?", arrayOf(calendarId)).use {
                    if (it.moveToFirst()) type to it.getString(0) else null
                }
            }
            val id = UUID.randomUUID().toString()
            store(type).insertOrThrow("events", null, ContentValues().apply {
                put("id", id)
                put("calendarId", calendarId)
                put("ownerAccount", owner)
                put("title", title)
                put("description", description)
                put("eventStartDate", start)
                put("eventEndDate", end)
            })
            newIds.getOrPut(type) { mutableListOf() }.add(id)
            return id
        }
    }
}
