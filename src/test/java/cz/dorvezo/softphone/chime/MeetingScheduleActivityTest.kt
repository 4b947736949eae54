/*
 * Drives the meeting scheduling flow end to end, and also checks its two presenters on their own.
 * Before each test the external calendar store is emptied and given one Office 365 calendar owned
 * by owner, and the Office 365 provider is logged in. chooseCalendar saves owner under
 * calendar_key in the calendar preferences; buildEvent returns an event only after that. The UI
 * helpers click, pickDate and row drain the main looper after acting, so the next lookup sees the
 * result. idleUntil covers work that finishes off the main thread.
 */
package cz.dorvezo.softphone.chime

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.provider.CalendarContract.Events
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.LauncherActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.CalendarType.OFFICE_365
import cz.dorvezo.softphone.chime.calendar.providers.CalendarAppStandIn
import cz.dorvezo.softphone.chime.calendar.providers.Office365CalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.ShadowExternalCalendarProvider as Store
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.fragment.ChimeFragment
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleActivityPresenter
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentPresenter
import schedule.MeetingData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MeetingScheduleActivityTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val owner = "me@office.example"
    private val minute = DateUtils.MINUTE_IN_MILLIS

    @Before
    fun setUp() {
        // The reset comes first, so calendars and events left by another test cannot leak into
        // this one.
        Store.reset()
        Store.addCalendar(OFFICE_365, "o1", "Work", owner)
        Office365CalendarProvider(null).logIn()
    }

    /**
     * commit writes synchronously, so the chosen calendar can be read as soon as this returns.
     */
    private fun chooseCalendar() = AndroidUtil.getApplicationContext().getSharedPreferences("calendar", Context.MODE_PRIVATE)
        .edit().putString("calendar_key", owner).commit()

    /**
     * Polls for up to 5 seconds, draining the main looper between 2 ms sleeps. It then asserts
     * done once more, so a timeout fails with "timed out".
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(2)
        }
        assertTrue("timed out", done())
    }

    private fun MeetingScheduleActivity.click(id: Int) = findViewById<View>(id).performClick().also { looper.idle() }

    /**
     * Opens the date dialog through the button and confirms the day taken from at. It then
     * confirms hour and minute in the time dialog that follows; seconds are never picked, which is
     * why the test zeroes them.
     */
    private fun MeetingScheduleActivity.pickDate(button: Int, at: Calendar) {
        click(button)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
            getButton(BUTTON_POSITIVE).performClick()
        }
        // The time dialog opens only after the date is confirmed, so the looper must run before it
        // becomes the latest dialog.
        looper.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
            getButton(BUTTON_POSITIVE).performClick()
        }
        looper.idle()
    }

    /**
     * Scrolling first makes the list bind the row, because findViewHolderForAdapterPosition gives
     * null for a position that has no view.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        looper.idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads every row's title by scrolling to each one in turn, so rows off screen are covered
     * too.
     */
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.chime_row_title).text.toString() }

    @Test
    fun schedulesAMeetingForARoomThroughTheCalendarApp() {
        chooseCalendar()
        // This is tomorrow at 10:00:00.000 local time, so the slot is never in the past and the
        // events below sit at fixed offsets from it.
        val start = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val slot = start.timeInMillis
        // Standup runs from 10:15 to 10:30, Breakfast ends at 9:55 and Gym ends at 9:30, all
        // measured from the 10:00 slot.
        Store.addEvent("o1", "Standup", null, slot + 15 * minute, slot + 30 * minute)
        Store.addEvent("o1", "Breakfast", null, slot - 60 * minute, slot - 5 * minute)
        Store.addEvent("o1", "Gym", null, slot - 90 * minute, slot - 30 * minute)
        // The sync brings the three new events into the provider before the screen queries them.
        Office365CalendarProvider(null).sync()
        val end = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }

        // The screen is reached the way the app reaches it: the launcher's Chime fragment starts
        // it, and the intent it started is used to build the activity.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        (launcher.supportFragmentManager.findFragmentById(R.id.launcher_content) as ChimeFragment).onMeetingSchedule(null)
        val activity = Robolectric.buildActivity(MeetingScheduleActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        shadowOf(launcher).clearNextStartedActivities()
        looper.idle()
        val rooms = activity.findViewById<RecyclerView>(R.id.meeting_schedule_rooms)
        assertEquals(listOf("Ann's room", "Team weekly", "Customer review", "Open office hour"), rooms.titles())
        // Row 1 is Team weekly, and the title check after next confirms that choice.
        rooms.row(1).performClick()
        activity.pickDate(R.id.meeting_schedule_start, start)
        // The end is one hour after the start, so the slot runs from 10:00 to 11:00.
        activity.pickDate(R.id.meeting_schedule_end, end)
        activity.click(R.id.meeting_schedule_next)
        assertEquals("Team weekly", activity.findViewById<TextView>(R.id.meeting_schedule_title).text.toString())

        activity.findViewById<EditText>(R.id.meeting_schedule_description_input).setText("Release plans")
        activity.click(R.id.meeting_schedule_confirm)
        idleUntil { activity.findViewById<RecyclerView>(R.id.meeting_schedule_events) != null }
        // Standup overlaps the slot and Breakfast ends 5 minutes before it. Gym ends 30 minutes
        // before the slot and is left out.
        assertEquals(listOf("Standup", "Breakfast"), activity.findViewById<RecyclerView>(R.id.meeting_schedule_events).titles())

        activity.click(R.id.meeting_schedule_pick)
        // Pick starts the calendar app for a result, and the request may be posted later, hence
        // the wait.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The description holds the chosen room's link, then an "Id:" line with its id.
        assertEquals("https://team-meet.example/1000000002\nId: 1000000002", request.getStringExtra(Events.DESCRIPTION))
        // answer returns the calendar app's result to the activity, after which the add button
        // must become shown.
        CalendarAppStandIn.answer(activity)
        idleUntil { activity.findViewById<View>(R.id.meeting_schedule_add).isShown }
        // Clearing here lets the next peek see only what the add button starts.
        shadowOf(activity).clearNextStartedActivities()

        activity.click(R.id.meeting_schedule_add)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Add opens the created event through a URI under the events content URI.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("${Events.CONTENT_URI}/"))
        activity.click(R.id.meeting_schedule_done)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eventIsBuiltOnlyFromACompleteDraftForAChosenCalendar() {
        // The presenter needs only an activity that has been created, not started.
        val presenter = MeetingScheduleActivityPresenter(Robolectric.buildActivity(ComponentActivity::class.java).create().get())
        val draft = MeetingData().apply {
            room = ChimeMeetingRoom(id = 1234567890, invitationLink = "https://team-meet.example/1234567890")
            description = "Planning"
            startDate = Date(slotStart)
        }
        // There is no end date yet, so buildEvent gives null.
        assertNull(presenter.buildEvent(draft))
        draft.endDate = Date(slotStart + 30 * minute)
        // Both dates are set but no calendar has been chosen, so the result is still null.
        assertNull(presenter.buildEvent(draft))
        chooseCalendar()
        val event = presenter.buildEvent(draft)!!
        // The owner comes from the chosen calendar key and the title from the description. The
        // meeting URL and id come from the room.
        assertEquals(listOf(owner, "Planning", "https://team-meet.example/1234567890", "1234567890"),
            listOf(event.ownerAccount, event.title, event.getMeetingUrl(), event.getIdValue()))
    }

    @Test
    fun roomsComePageByPage() {
        // Eight rooms are added to those the backend already holds, and the idle lets their
        // creation finish.
        repeat(8) { ChimeMeetingHandler.instance.createMeetingFor(ChimeMeetingRoom(name = "Room $it")) { _, _ -> } }
        looper.idle()
        val presenter = MeetingScheduleFragmentPresenter()
        presenter.loadNextPage()
        looper.idle()
        // The first page holds 10 rooms and reports that more remain.
        assertEquals(10, presenter.getRooms().value!!.size)
        assertTrue(presenter.hasMorePages)
        presenter.loadNextPage()
        looper.idle()
        // The second page adds 2, for 12 in all, which means the backend held 4 rooms before the 8
        // were added. The list starts with Ann's room and ends with the last one created, Room 7.
        assertEquals(listOf("Ann's room", "Room 7"), presenter.getRooms().value!!.let { listOf(it.first().name, it.last().name) })
        assertEquals(12, presenter.getRooms().value!!.size)
        assertFalse(presenter.hasMorePages)
    }

    /**
     * This fixed millisecond start keeps the draft test independent of the clock.
     */
    private val slotStart = 1_800_000_000_000L
}

