/*
 * Tests the calendar provider layer. It covers where-clause binding in Office365CalendarProvider,
 * single delivery of an awaited event, logging in and out through ChimeCalendarProviders, the
 * range queries and scheduling through the calendar app. setUp empties the external store and
 * creates an activity for ChimeCalendarProviders.create, then starts and resumes it, and adds one
 * Office 365 and one Google calendar. await turns callback results into return values by polling
 * the main looper, and uncaught collects exceptions that escape on the main thread while a block
 * runs.
 */
package cz.dorvezo.softphone.chime.calendar

import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract.Events
import android.text.format.DateUtils
import androidx.activity.ComponentActivity
import cz.dorvezo.softphone.chime.calendar.data.CalendarType.GOOGLE
import cz.dorvezo.softphone.chime.calendar.data.CalendarType.OFFICE_365
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarAppStandIn
import cz.dorvezo.softphone.chime.calendar.providers.Office365CalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.ShadowExternalCalendarProvider as Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.sql.SQLException
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChimeCalendarProvidersTest {
    private val owner = "me@office.example"
    private val minute = DateUtils.MINUTE_IN_MILLIS
    /**
     * now is read once per test instance, so event times and query bounds agree with each other.
     */
    private val now = System.currentTimeMillis()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)
    private lateinit var calendars: ChimeCalendarProviders

    @Before
    fun setUp() {
        Store.reset()
        controller.create()
        calendars = ChimeCalendarProviders.create(controller.get()) as ChimeCalendarProviders
        controller.start().resume()
        Store.addCalendar(OFFICE_365, "o1", "Work", owner)
        Store.addCalendar(GOOGLE, "g1", "Home", "me@google.example")
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        assertTrue("timed out", done())
    }

    /**
     * The callback adds to a list, and the main looper is drained until something arrives.
     * single() fails if the callback has fired more than once by then.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val results = mutableListOf<T>()
        call { results.add(it) }
        idleUntil { results.isNotEmpty() }
        return results.single()
    }

    /**
     * Every event goes into o1, the Office 365 calendar owned by owner, with no description.
     */
    private fun event(title: String, start: Long, end: Long) = Store.addEvent("o1", title, null, start, end)

    @Test
    fun whereClauseIsBoundWithQuotesAndDatesAndFailsOnMissingArgs() {
        val provider = Office365CalendarProvider(null)
        event("O'Neil's sync", now, now + minute)
        // The title holds single quotes, which must reach the store as part of the value and not
        // break the clause.
        val byTitle = await { provider.queryEvents("title = ?", arrayOf("O'Neil's sync"), it) }
        assertEquals(listOf("O'Neil's sync"), byTitle.map { it.title })
        // A ":date" suffix marks an argument as a date in milliseconds. The window from now-1 to
        // now+1 catches the event that starts at now.
        val byDate = await { provider.queryEvents("( eventStartDate BETWEEN ? AND ? )", arrayOf("${now - 1}:date", "${now + 1}:date"), it) }
        assertEquals(1, byDate.size)

        // a question mark inside an argument is no placeholder
        event("Why?", now, now + minute)
        // Why? carries its own question mark, yet only the two real placeholders are filled, so
        // the calendar check still applies.
        val asked = await { provider.queryEvents("title = ? AND calendarId = ?", arrayOf("Why?", "o1"), it) }
        assertEquals(listOf("Why?"), asked.map { it.title })

        // The clause has two placeholders but only one argument. The failure shows up on the main
        // thread as an uncaught SQLException, and the block waits for it.
        val failure = uncaught {
            provider.queryEvents("id = ? AND title = ?", arrayOf("1")) {}
            idleUntil { it() != null }
        }
        assertTrue(failure is SQLException)
    }

    /** Runs [block] and gives what the main thread left uncaught meanwhile; the block is handed a look at it. */
    private fun uncaught(block: (() -> Throwable?) -> Unit): Throwable? {
        var failure: Throwable? = null
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // While block runs, an exception that escapes on this thread is stored in failure. The
        // finally restores the previous handler even if block throws.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> failure = e }
        try {
            block { failure }
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        return failure
    }

    @Test
    fun awaitedEventIsGivenOnceWhenTwoUpdatesComeTogether() {
        val provider = Office365CalendarProvider(null)
        val url = "https://team-meet.example/1234567890"
        // The delivered draft carries the link in its description, and a store row with the same
        // title, link and times is added next.
        provider.deliverEvent(ChimeCalendarEvent(ownerAccount = owner, title = "Planning", description = "Join: $url", eventStartDate = Date(now), eventEndDate = Date(now + minute)))
        Store.addEvent("o1", "Planning", "Join: $url", now, now + minute)
        val given = mutableListOf<ChimeCalendarEvent?>()
        val failure = uncaught { failure ->
            provider.awaitEvent { given.add(it) }
            Store.addEvent("o1", "Planning again", "Join: $url", now, now + minute)
            provider.sync()
            // both updates' queries find the event: the later one finds it given already
            val settled = System.currentTimeMillis() + 300
            // Waits until something is given, then until either a failure appears or 300 ms pass,
            // so a second delivery or its exception has time to show.
            idleUntil { given.isNotEmpty() && (failure() != null || System.currentTimeMillis() > settled) }
        }
        assertEquals(null, failure)
        // Exactly one event is given, carrying the link.
        assertEquals(listOf(url), given.map { it?.getMeetingUrl() })
    }

    @Test
    fun logInAndOutOfProviders() {
        var stateChanges = 0
        // observeForever needs no lifecycle owner, so every state emission is counted.
        calendars.getState().observeForever { stateChanges++ }
        val before = stateChanges
        // The provider is available and both types are listed even before any login.
        assertTrue(calendars.isAvailable(OFFICE_365))
        assertEquals(setOf(GOOGLE, OFFICE_365), calendars.getState().value!!.providers.keys)
        // With nobody logged in, no calendars are returned.
        assertEquals(emptyList<Any>(), await { calendars.queryCalendars(it) })

        calendars.logIn(OFFICE_365)
        assertTrue(calendars.isLoggedIn(OFFICE_365))
        // The state changes after login is called, so the test waits for an emission.
        idleUntil { stateChanges > before }
        val office = await { calendars.getCalendarFor(owner, it) }!!
        assertEquals("o1" to OFFICE_365, office.id to office.calendarType)

        calendars.logIn(GOOGLE)
        // After the Google login, calendars from both providers are listed.
        assertEquals(setOf("o1", "g1"), await { calendars.queryCalendars(it) }.map { it.id }.toSet())

        calendars.logOut(OFFICE_365)
        assertFalse(calendars.isLoggedIn(OFFICE_365))
        // Logging out of Office 365 leaves only the Google calendar.
        assertEquals(listOf("g1"), await { calendars.queryCalendars(it) }.map { it.id })
    }

    @Test
    fun queriesEventsInRangeNowAndAroundAndInsideSlot() {
        calendars.logIn(OFFICE_365)
        // The slot lies three hours ahead, so slot - 60 minutes is now + 120 minutes.
        val slot = now + 180 * minute
        event("current", now - 10 * minute, now + 20 * minute)
        event("just before slot", slot - 30 * minute, slot - 5 * minute)
        event("long before slot", slot - 60 * minute, slot - 20 * minute)
        event("inside slot", slot + 10 * minute, slot + 20 * minute)
        fun List<ChimeCalendarEvent>.titles() = map { it.title }.toSet()

        // Only current spans now; the nearest slot event starts 120 minutes later.
        assertEquals(setOf("current"), await { calendars.queryCurrentEvents(owner, it) }.titles())
        // current is left out although it runs past now, because it starts 10 minutes before the
        // range does.
        assertEquals(
            setOf("just before slot", "long before slot", "inside slot"),
            await { calendars.queryEventsInRange(owner, Date(now), Date(now + 1440 * minute), it) }.titles()
        )
        // An owner with no calendar gets an empty list, not a failure.
        assertEquals(emptySet<String>(), await { calendars.queryEventsInRange("nobody@example", Date(now), Date(slot), it) }.titles())
        val slotEnd = Date(slot + 60 * minute)
        // With a 10 minute margin, just before slot, which ends 5 minutes before the slot, is
        // kept. long before slot ends 20 minutes before and is dropped, and inside slot is not
        // counted as around.
        assertEquals(setOf("just before slot"), await { calendars.queryEventsAround(Date(slot), slotEnd, 10 * minute, it) }.titles())
        // Only inside slot overlaps the window from slot to slot + 60 minutes.
        assertEquals(setOf("inside slot"), await { calendars.queryOverlappingEvents(Date(slot), slotEnd, it) }.titles())
    }

    @Test
    fun schedulingThroughTheCalendarAppGivesTheCreatedEventAndOpensIt() {
        calendars.logIn(OFFICE_365)
        // Another event reaches the store too, so the sync reports two new events.
        event("other", now, now + minute)
        val url = "https://team-meet.example/1234567890"
        val draft = ChimeCalendarEvent(ownerAccount = owner, title = "Planning", description = "Join: $url",
            eventStartDate = Date(now + 60 * minute), eventEndDate = Date(now + 90 * minute))
        val activity = controller.get()
        // The wait makes sure the calendar app request exists before answer replies to it. The
        // callback then receives the created event.
        val created = await<ChimeCalendarEvent?> { callback ->
            calendars.scheduleEvent(draft, callback)
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            CalendarAppStandIn.answer(activity)
        }!!
        // The created event keeps the draft's title and link and lands in o1, even though the sync
        // also sees other.
        assertEquals(listOf("Planning", url, "o1"), listOf(created.title, created.getMeetingUrl(), created.calendarId))

        // Clearing here lets the peek see only what openEvent starts.
        shadowOf(activity).clearNextStartedActivities()
        calendars.getEvents().openEvent(created)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The event is opened by its id appended to Events.CONTENT_URI.
        assertEquals(Uri.withAppendedPath(Events.CONTENT_URI, created.id), shadowOf(activity).nextStartedActivity.data)
    }
}
