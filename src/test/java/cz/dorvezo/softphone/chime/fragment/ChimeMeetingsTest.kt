/*
 * Robolectric tests for the meetings tab: paging of meeting rooms, the set-up overlay that
 * renames, edits moderators, sets a PIN, shares, schedules, deletes and joins a room, the
 * moderator-waiting overlay, a tile view and the presenter behind the list. Before each test the
 * account from the handler is stored in ChimeAccountStore, so that the tab runs signed in. Tests
 * open the tab through LauncherActivity, click a row to get a ChimeMeetingSetupFragment from the
 * ChimeFragment's child fragment manager, act on its views and then read toasts, started intents
 * and the list. Each UI step drains the main looper first, because backend callbacks arrive on it.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import chimeaccount.ChimeAccountStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.LauncherActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.MeetingScheduleActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentPresenter
import cz.dorvezo.softphone.chime.widget.DefaultItemTile
import cz.dorvezo.stubs.meetings.ShadowChimeMeetingHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChimeMeetingsTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val handler = ChimeMeetingHandler.instance
    private lateinit var activity: LauncherActivity
    private lateinit var chime: ChimeFragment

    @Before
    fun signIn() {
        // Stores the handler's account before any activity is built, so that the launcher starts
        // with it.
        handler.getAccountAsync(true) { account, _ -> ChimeAccountStore.saveAccount(account) }
        looper.idle()
    }

    private fun openMeetingsTab(): RecyclerView {
        activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Kept in a field so that overlay() can read this fragment's child fragment manager.
        chime = activity.supportFragmentManager.findFragmentById(R.id.launcher_content) as ChimeFragment
        activity.findViewById<BottomNavigationView>(R.id.chime_bottom_navigation).selectedItemId = R.id.meetings
        looper.idle()
        return activity.findViewById(R.id.chime_meetings_list)
    }

    private fun RecyclerView.title(position: Int): String {
        scrollToPosition(position)
        looper.idle()
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.chime_row_title).text.toString()
    }

    /**
     * Clicking a row places the set-up overlay in fragment_view; the cast fails the test if
     * something else is shown there.
     */
    private fun RecyclerView.open(position: Int): ChimeMeetingSetupFragment {
        scrollToPosition(position)
        looper.idle()
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        looper.idle()
        return overlay() as ChimeMeetingSetupFragment
    }

    /**
     * Null once the overlay is closed, which the close and delete checks rely on.
     */
    private fun overlay() = chime.childFragmentManager.findFragmentById(R.id.fragment_view)

    private fun ChimeMeetingSetupFragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        looper.idle()
    }

    /**
     * The given id is a compound view, and the actual input inside it has the id edit_text;
     * setText takes effect without idling.
     */
    private fun ChimeMeetingSetupFragment.type(id: Int, text: String) =
        requireView().findViewById<View>(id).findViewById<EditText>(R.id.edit_text).setText(text)

    private fun ChimeMeetingSetupFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Takes the next intent the launcher started, whether a meeting, a share chooser or the
     * schedule screen.
     */
    private fun startedMeeting(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun meetingsTabPagesRoomsAndTheSetUpOverlayChangesThem() {
        // Twelve extra rooms are created before the tab opens, so the list has to page past its
        // first page.
        repeat(12) { handler.createMeetingFor(ChimeMeetingRoom(name = "Room $it")) { _, _ -> } }
        looper.idle()
        val list = openMeetingsTab()
        assertEquals("Ann's room", list.title(0))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        looper.idle()
        // 16 rows: the four rooms that lead the list plus the twelve created above, in creation
        // order, so Room 11 is last at position 15.
        assertEquals(16, list.adapter!!.itemCount)
        assertEquals("Room 11", list.title(15))

        val setup = list.open(1)
        assertEquals("Team weekly", setup.text(R.id.chime_meeting_setup_title))
        assertEquals("Bob Marek", setup.text(R.id.chime_setup_moderators))
        // the room changes elsewhere meanwhile, so the rename meets a stale version and is retried
        handler.updateMeetingWithRetry(1000000002, arrayOf(FieldChange("password", Json("4321"))), 2, -1, null) {}
        looper.idle()
        setup.type(R.id.chime_setup_name, "Team sync")
        // After saving, both the overlay title and list row 1 show the new name, so the saved room
        // is pushed back into the list.
        setup.click(R.id.chime_setup_save)
        assertEquals("Team sync", setup.text(R.id.chime_meeting_setup_title))
        assertEquals("Team sync", list.title(1))

        // The username typed here shows as the display name Eva Dvorak, one moderator per line.
        setup.type(R.id.chime_setup_moderator, "eva")
        setup.click(R.id.chime_setup_add_moderator)
        assertEquals("Bob Marek\nEva Dvorak", setup.text(R.id.chime_setup_moderators))
        // After a PIN is set, the info view holds six digits and the same button turns into the
        // remove action.
        setup.click(R.id.chime_setup_pin)
        val pin = setup.requireView().findViewById<View>(R.id.chime_setup_pin_info).findViewById<TextView>(R.id.info_text).text.toString()
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertEquals(activity.getString(R.string.chime_setup_remove_pin), setup.text(R.id.chime_setup_pin))

        // The share action is the right button of a compound view; it starts a chooser whose
        // EXTRA_INTENT wraps the text intent.
        setup.requireView().findViewById<View>(R.id.chime_setup_share).findViewById<Button>(R.id.right_button).performClick()
        val shared = startedMeeting().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text must hold the new name, the join link, the password from the earlier update and
        // the PIN; each assertion's message names the missing piece.
        listOf("Team sync", "https://team-meet.example/1000000002", "4321", pin).forEach { assertTrue(it, shared.contains(it)) }
        setup.click(R.id.chime_setup_schedule)
        val schedule = startedMeeting()
        assertEquals(MeetingScheduleActivity::class.java.name, schedule.component!!.className)
        // The schedule screen gets the chosen room as a parcelable extra under selected_room.
        assertEquals(1000000002L, schedule.getParcelableExtra<ChimeMeetingRoom>("selected_room")!!.id)
        setup.click(R.id.chime_setup_close)
        assertNull(overlay())

        // Deleting the fourth room shows a toast, closes the overlay and removes its row, so Room
        // 0 moves up from position 4 to 3.
        list.open(3).click(R.id.chime_setup_delete)
        assertEquals(activity.getString(R.string.chime_meeting_deleted), ShadowToast.getTextOfLatestToast())
        assertNull(overlay())
        assertEquals(15, list.adapter!!.itemCount)
        assertEquals("Room 0", list.title(3))
    }

    @Test
    fun failedUpdateBeforeJoiningHidesTheProgress() {
        // The room is deleted in the backend after its overlay has opened, so the update made
        // before joining has to fail.
        val setup = openMeetingsTab().open(1)
        handler.deleteMeetingAsync(1000000002) {}
        looper.idle()
        setup.type(R.id.chime_setup_name, "Team sync")
        // Joining with an unsaved name change updates the room first; the failure reaches the user
        // as the backend's message and must leave the progress view hidden.
        setup.click(R.id.chime_setup_join)
        assertEquals("Meeting 1000000002 not found", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chime_progress).visibility)
    }

    @Test
    fun tileWithoutIconSizeKeepsItsContentSize() {
        // Built from a context alone, with no attributes and so no icon size; the content view
        // must then keep a WRAP_CONTENT width.
        val tile = DefaultItemTile(RuntimeEnvironment.getApplication())
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, tile.findViewById<View>(R.id.content_view).layoutParams.width)
    }

    /**
     * Fills in and confirms whatever password dialog is the latest one shown.
     */
    private fun enterPassword(password: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_text)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
    }

    @Test
    fun joiningAsksForThePasswordWaitsForTheModeratorAndOpensTheMeeting() {
        // With the setting chimeJoinAsMuted at "1", the join intent asks for a muted start,
        // checked below both in the extra and in the controller's mic state.
        Instance.Registration.getAccountSettings().putString("chimeJoinAsMuted", "1")
        val list = openMeetingsTab()
        list.open(1).click(R.id.chime_setup_join)
        // A wrong password only gives a toast, and a password dialog is still there for the second
        // try.
        enterPassword("0000")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        enterPassword("4321")
        var started = startedMeeting()
        assertEquals(MeetingActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("extra_join_as_muted", false))
        // Building MeetingActivity from the started intent begins the session; the own tile is the
        // gallery's first child.
        val meeting = Robolectric.buildActivity(MeetingActivity::class.java, started).setup().get()
        looper.idle()
        assertEquals(true, MeetingController.getInstance().getIsMicMuted().value)
        val ownTile = meeting.findViewById<RecyclerView>(R.id.meeting_gallery).getChildAt(0)
        assertTrue(ownTile.findViewById<TextView>(R.id.tile_state).text.startsWith("Muted"))
        // The meeting is stopped so the shared controller is free for the second join below.
        MeetingController.getInstance().stopMeeting()
        assertEquals(1000000002L, started.getParcelableExtra<MeetingSetup>("extra_meeting_initial_setup")!!.getRoom().id)

        // Bob's room needs a moderator: the user waits, and joins once Bob is there
        list.open(2).click(R.id.chime_setup_join)
        // Room 1000000003 has no moderator present, so joining shows the waiting overlay instead
        // of starting a meeting.
        val waiting = overlay() as ChimeModeratorWaitingFragment
        assertTrue(chime.shouldJoinAsMuted())
        // After one retry period with no moderator, the same overlay stays and nothing has been
        // started.
        looper.idleFor(Duration.ofMillis(ChimeModeratorWaitingFragment.RETRY_MS))
        assertTrue(overlay() === waiting)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // Once bob joins from elsewhere, the next retry starts the meeting with both attendees and
        // removes the overlay.
        ShadowChimeMeetingHandler.joinFromElsewhere(1000000003, "bob")
        looper.idleFor(Duration.ofMillis(ChimeModeratorWaitingFragment.RETRY_MS))
        started = startedMeeting()
        assertEquals(1000000003L, started.getParcelableExtra<MeetingSetup>("extra_meeting_initial_setup")!!.getRoom().id)
        assertEquals(2, started.getParcelableExtra<MeetingSetup>("extra_meeting_initial_setup")!!.attendees.size)
        assertNull(overlay())
    }

    @Test
    fun presenterKeepsThePersonalRoomFirstAndAppliesRoomChanges() {
        // Built directly, without a fragment, so that its list can be checked alone.
        val presenter = ChimeMeetingsFragmentPresenter()
        val extra = ChimeMeetingRoom(id = 7, name = "Extra")
        presenter.addMeetingRoom(extra)
        presenter.loadMeetings()
        looper.idle()
        val rooms = presenter.getMeetings().value!!
        // the personal room leads once; a room added before the first page is not kept
        assertEquals(listOf(1000000001L, 1000000002L, 1000000003L, 1000000004L), rooms.map { it.id })
        // All four rooms came in one page, so there are no more pages and a second load adds no
        // rooms.
        assertFalse(presenter.hasMorePages())
        presenter.loadMeetings()
        looper.idle()
        assertEquals(4, rooms.size)

        // After the first page, adding appends at the end, updating replaces a room by id in
        // place, and removing drops it by id; the personal room stays first.
        presenter.addMeetingRoom(extra)
        presenter.updateMeetingRoom(ChimeMeetingRoom(id = 1000000003, name = "Renamed"))
        presenter.removeMeetingRoom(1000000002)
        assertEquals(listOf("Ann's room", "Renamed", "Open office hour", "Extra"), presenter.getMeetings().value!!.map { it.name })
    }
}
