/*
 * Drives the Chime tabs of the launcher: account set-up for a new user, retry after the network
 * returns, settings saved after a version conflict, calendar choices feeding the home list, and
 * joining meetings from home. freshBackend runs before and after each test. It resets the meetings
 * backend and the calendar store, then reloads the handler's cached account and the meeting it
 * fetches by id. launch can save the backend account first and then builds the launcher. idle
 * drains the main looper and, given a condition, keeps polling for up to 5 seconds. backendAccount
 * and lastJoin read the backend's state back through the handler.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chimeaccount.ChimeAccountStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.LauncherActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.calendar.data.CalendarType.GOOGLE
import cz.dorvezo.softphone.chime.calendar.data.CalendarType.OFFICE_365
import cz.dorvezo.softphone.chime.calendar.providers.ShadowExternalCalendarProvider as Store
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.stubs.meetings.ShadowChimeMeetingHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ChimeAccountHomeSettingsTest {
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The handler is one shared instance, which is why its cached state is refreshed around every
     * test.
     */
    private val handler = ChimeMeetingHandler.instance
    private lateinit var activity: LauncherActivity

    /** Fresh stand-ins before and after, as the other tests share them. */
    @Before
    @After
    fun freshBackend() {
        ShadowChimeMeetingHandler.reset()
        Store.reset()
        // The handler keeps the account and personal room it last saw: read them from the fresh backend.
        handler.getAccountAsync(true) { _, _ -> }
        handler.fetchMeeting(1000000001, true) { _, _ -> }
        // Draining here lets both fetches finish before the test starts.
        looper.idle()
    }

    private fun launch(signedIn: Boolean = true) {
        // The account from the handler is saved as signed in, so the launcher skips the display
        // name set-up.
        if (signedIn) handler.getAccountAsync { account, _ -> ChimeAccountStore.saveAccount(account) }
        activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idle()
    }

    /**
     * The do-while drains at least once even with the default condition. The final idle runs work
     * posted during the last check, and the assert turns a timeout into "timed out".
     */
    private fun idle(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 5000
        do {
            looper.idle()
            Thread.sleep(2)
        } while (!until() && System.currentTimeMillis() < deadline)
        looper.idle()
        assertTrue("timed out", until())
    }

    private fun tab(item: Int) {
        // Setting selectedItemId switches tabs the way a tap would.
        activity.findViewById<BottomNavigationView>(R.id.chime_bottom_navigation).selectedItemId = item
        idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }

    private fun backendAccount(): ChimeAccount {
        var account: ChimeAccount? = null
        // Asks for the account as the backend holds it now and waits until the callback delivers
        // it.
        handler.getAccountAsync(true) { fetched, _ -> account = fetched }
        idle { account != null }
        return account!!
    }

    /**
     * The first attempt returned by fetchJoinAttempts(0) is taken as the latest join.
     */
    private fun lastJoin(): Long {
        var attempts: Array<ChimeMeetingAttempt>? = null
        handler.fetchJoinAttempts(0) { fetched, _, _ -> attempts = fetched }
        idle { attempts != null }
        return attempts!!.first().meetingId
    }

    @Test
    fun newUserSetsDisplayNameThenTabsShowTheAccount() {
        launch(signedIn = false)
        assertFalse(ChimeAccountStore.isAccountInitialized())
        val name = view<ChimeEditText>(R.id.chime_account_display_name)
        // The set-up field is prefilled with the backend's display name.
        assertEquals("Ann Novak", name.getText())
        name.setText("Ann N.")
        click(R.id.chime_account_save)

        assertTrue(ChimeAccountStore.isAccountInitialized())
        assertEquals(null, activity.findViewById<View>(R.id.chime_account_display_name))
        // The saved name is on the backend at version 4, one above the 3 that the settings test
        // passes as the current version.
        assertEquals("Ann N." to 4L, backendAccount().let { it.displayName to it.version })
        assertEquals("Ann N.", text(R.id.chime_home_title))
        tab(R.id.settings)
        assertEquals("Ann N.", view<ChimeEditText>(R.id.chime_settings_display_name).getText())
    }

    @Test
    fun accountSetUpRetriesOnlyWhenTheNetworkIsBack() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadowConnectivity = shadowOf(connectivity)
        // The online network info is kept so it can be restored later.
        val online = connectivity.activeNetworkInfo
        shadowConnectivity.setActiveNetworkInfo(null)
        // A new process holds no account yet.
        ChimeMeetingHandler::class.java.getDeclaredField("account").apply { isAccessible = true }.set(handler, null)
        launch(signedIn = false)
        // Offline, the launch toasts and the name stays empty.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        val name = view<ChimeEditText>(R.id.chime_account_display_name)
        assertEquals("", name.getText())
        // Continue sends nothing for an account that never loaded.
        name.setText("Ann N.")
        click(R.id.chime_account_save)
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        // The field is emptied, so text can only come back through a retry.
        name.setText("")

        // Losing the network does not trigger a retry.
        shadowConnectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
        assertEquals("", name.getText())
        shadowConnectivity.setActiveNetworkInfo(online)
        // Back online, but before the callback says so: no retry yet.
        idle()
        assertEquals("", name.getText())
        // Only the onAvailable callback triggers the reload that fills in the name.
        shadowConnectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle { name.getText().isNotEmpty() }
        assertEquals("Ann Novak", name.getText())
    }

    @Test
    fun settingsEditIsSavedAfterAConflictReloadsTheAccount() {
        launch()
        tab(R.id.settings)
        assertEquals("Ann Novak", view<ChimeEditText>(R.id.chime_settings_display_name).getText())
        // Another device changes the account meanwhile, so the tab's version is stale.
        handler.updateAccountAsync("acc-ann", arrayOf(FieldChange("displayName", Json("Ann"))), 3) { _, _ -> }
        // The update from another device moves the backend from version 3 to 4, while the tab
        // still holds the version it loaded.
        idle()

        view<ChimeEditText>(R.id.chime_settings_display_name).setText("Ann Novakova")
        view<CompoundButton>(R.id.chime_settings_join_muted).isChecked = true
        click(R.id.chime_settings_save)
        // The save first meets the conflict, reloads the account and saves again, moving the
        // version from 4 to 5.
        idle { backendAccount().version == 5L }
        assertEquals("Ann Novakova" to true, backendAccount().let { it.displayName to it.joinAsMuted })
        // Join muted is also written into the registration account settings, as "1".
        assertEquals("1", Instance.Registration.getAccountSettings().getString("chimeJoinAsMuted"))
    }

    @Test
    fun calendarLoginAndChoiceShowTodaysMeetingsWithLinksOnHome() {
        Store.addCalendar(OFFICE_365, "o1", "Work", "me@office.example")
        Store.addCalendar(GOOGLE, "g1", "Family", "me@google.example")
        val now = System.currentTimeMillis()
        val hour = DateUtils.HOUR_IN_MILLIS
        // Home lists only Running now and Review. Lunch has no link, Next week starts 170 hours
        // ahead, and Work sync is in the Office 365 calendar, not the chosen one.
        Store.addEvent("g1", "Review", "Join https://team-meet.example/1000000002", now + hour, now + 2 * hour)
        Store.addEvent("g1", "Running now", "https://team-meet.example/1000000004", now - hour, now + hour)
        Store.addEvent("g1", "Lunch", "no link", now + hour, now + 2 * hour)
        Store.addEvent("g1", "Next week", "https://team-meet.example/1000000003", now + 170 * hour, now + 171 * hour)
        Store.addEvent("o1", "Work sync", "https://team-meet.example/1000000003", now + hour, now + 2 * hour)
        launch()
        tab(R.id.settings)
        val options = view<LinearLayout>(R.id.chime_settings_calendar_options)
        // There is one switch per calendar type.
        assertEquals(2, options.childCount)
        (0 until 2).forEach { (options.getChildAt(it) as CompoundButton).isChecked = true }
        val choice = view<Spinner>(R.id.chime_settings_calendar)
        // The spinner is filled after the switches change, so the test waits for both entries.
        idle { choice.adapter?.count == 2 }
        // Family is chosen by its label, so the test does not depend on the spinner's order.
        choice.setSelection((0 until 2).first { choice.adapter.getItem(it) == "Family" })
        click(R.id.chime_settings_save)
        // Office 365 off again (options go Google, Office 365); the tab shows it so when opened anew.
        (options.getChildAt(1) as CompoundButton).isChecked = false
        idle()

        tab(R.id.home)
        val events = view<RecyclerView>(R.id.chime_home_events)
        // Home loads events after the tab is shown, so the test waits for both rows.
        idle { events.adapter!!.itemCount == 2 }
        assertEquals("Calendar: Family", text(R.id.chime_home_calendar))
        val rows = (0 until 2).map { events.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows are ordered by start: the running event first, then the one an hour ahead.
        assertEquals(listOf("Running now", "Review"), rows.map { it.findViewById<TextView>(R.id.chime_row_title).text.toString() })
        // The row detail ends with the event's meeting link.
        assertTrue(rows[1].findViewById<TextView>(R.id.chime_row_detail).text.endsWith("https://team-meet.example/1000000002"))
        rows[0].performClick()
        idle()
        // Tapping the running event joins the meeting taken from its link.
        assertEquals(1000000004L, lastJoin())
        tab(R.id.settings)
        val switches = view<LinearLayout>(R.id.chime_settings_calendar_options)
        assertEquals(listOf(true, false), (0 until 2).map { (switches.getChildAt(it) as CompoundButton).isChecked })
    }

    @Test
    fun homeShowsAccountAndPersonalRoomAndJoinsByIdOrInstantly() {
        launch()
        assertEquals("Ann Novak", text(R.id.chime_home_title))
        // The room line shows the room name, a middle dot, then the id.
        assertEquals("Ann's room · 1000000001", text(R.id.chime_home_room_name))
        assertEquals("https://team-meet.example/1000000001", text(R.id.chime_home_room_link))

        val meetingId = view<ChimeEditText>(R.id.chime_home_meeting_id)
        meetingId.setText("42")
        click(R.id.chime_home_join)
        // An id the backend does not know only toasts and joins nothing.
        assertEquals("Meeting 42 not found", ShadowToast.getTextOfLatestToast())
        meetingId.setText("1000000004")
        click(R.id.chime_home_join)
        assertEquals(1000000004L, lastJoin())

        // An instant meeting creates a new meeting and joins it, so the latest join gives the new
        // id.
        click(R.id.chime_home_instant_meeting)
        val created = lastJoin()
        var region = ""
        handler.fetchMeeting(created) { room, _ -> region = room.mediaRegion }
        idle { region.isNotEmpty() }
        // The created meeting reports us-east-1 as its media region.
        assertEquals("us-east-1", region)
    }
}
