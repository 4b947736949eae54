/*
 * Shared helpers for the meeting tests: joining through the backend, opening MeetingActivity with
 * the result, and driving controls, the more menu, gallery tiles and dialogs. Each step that acts
 * on the app ends by draining the main looper, where backend callbacks and view updates are
 * posted, so callers can assert right after.
 */
package cz.dorvezo.softphone.chime.meeting

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Joins a meeting through the backend, as the meetings tab does, and opens the meeting screen with it. */
object MeetingTestSupport {
    val handler = ChimeMeetingHandler.instance
    /**
     * A getter, so the shadow of the main looper is resolved at each use rather than once.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    fun idle() = looper.idle()

    fun join(meetingId: Long, password: String = ""): MeetingSetup {
        var setup: MeetingSetup? = null
        // The callback must fire during idle(), or setup stays null and the !! fails; a failed
        // status fails the test with its message.
        handler.joinMeetingWithPassword(meetingId, password) { info, room, attendees, status ->
            check(status.success) { status.message }
            setup = MeetingSetup(info, room, attendees)
        }
        idle()
        return setup!!
    }

    fun open(setup: MeetingSetup): ActivityController<MeetingActivity> {
        val controller = Robolectric.buildActivity(MeetingActivity::class.java,
            Intent().putExtra("extra_meeting_initial_setup", setup)).setup()
        idle()
        return controller
    }

    fun MeetingActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Chooses an item of the control bar's "more" menu. */
    fun MeetingActivity.menu(item: Int) {
        click(R.id.more_button)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly instead of clicking a view in the popup.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    fun MeetingActivity.tiles(): List<String> {
        val gallery = findViewById<RecyclerView>(R.id.meeting_gallery)
        // Only tiles currently laid out are children, so tiles off screen are not listed.
        return (0 until gallery.childCount).map { gallery.getChildAt(it).findViewById<TextView>(R.id.tile_name).text.toString() }
    }

    fun MeetingActivity.tile(name: String): View {
        val gallery = findViewById<RecyclerView>(R.id.meeting_gallery)
        return (0 until gallery.childCount).map { gallery.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tile_name).text.startsWith(name) }
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }
}
