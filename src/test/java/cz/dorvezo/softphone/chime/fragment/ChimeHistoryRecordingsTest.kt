/*
 * Robolectric tests for the history and recordings tabs of the launcher's bottom navigation,
 * driven through ChimeMeetingHandler.instance. Each test builds a LauncherActivity, selects a tab
 * and drains the main looper so that the posted loads run. It then reads row titles and details
 * through a RecyclerView extension. Both tests also check that a backend change made after the tab
 * was first shown tops the list after switching to home and back, so reopening a tab must load
 * again rather than reuse the earlier rows.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.gui.LauncherActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.RecordingPlaybackActivity
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChimeHistoryRecordingsTest {
    /**
     * Every UI step below is followed by idle() on this shadow, so that posted callbacks and
     * adapter updates finish before any assertion reads the views.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Returns the activity along with the list, because later steps need the activity to switch
     * tabs again.
     */
    private fun openTab(item: Int, list: Int): Pair<LauncherActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        select(activity, item)
        return activity to activity.findViewById(list)
    }

    private fun select(activity: LauncherActivity, item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.chime_bottom_navigation).selectedItemId = item
        // Setting the selected item only queues the fragment work; idling lets the tab's view and
        // its first page appear.
        looper.idle()
    }

    private fun RecyclerView.texts(position: Int): Pair<String, String> {
        // A row off screen has no view holder, so the list scrolls and lays out first; the !! then
        // fails the test if the position is still not bound.
        scrollToPosition(position)
        looper.idle()
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        return row.findViewById<TextView>(R.id.chime_row_title).text.toString() to
            row.findViewById<TextView>(R.id.chime_row_detail).text.toString()
    }

    @Test
    fun historyShowsJoinAttemptsNewestFirstAndPagesOnScroll() {
        // Ten joins to the same room are made before the tab opens, and the empty callbacks ignore
        // their results; the checks below expect these newest entries, titled Ann's room, to come
        // first.
        repeat(10) { ChimeMeetingHandler.instance.joinMeetingWithPassword(1000000001, "") { _, _, _, _ -> } }
        looper.idle()
        val (activity, list) = openTab(R.id.history, R.id.chime_history_list)
        // Scrolling to the last loaded row asks for the next page; a count of 13 after one idle
        // means the paging reached the oldest entry.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        looper.idle()
        assertEquals(13, list.adapter!!.itemCount)
        assertEquals("Ann's room", list.texts(0).first)
        assertEquals("Customer review", list.texts(12).first)

        // a join made after the tab was first opened tops the list when it is opened again
        ChimeMeetingHandler.instance.joinMeetingWithPassword(1000000004, "") { _, _, _, _ -> }
        // The join above happened while the history tab was already loaded, so only a fresh load
        // can put it at position 0.
        reopen(activity, R.id.history)
        assertEquals("Open office hour", activity.findViewById<RecyclerView>(R.id.chime_history_list).texts(0).first)
    }

    /**
     * Leaves the tab through home and returns, so the tab's content is built and loaded again
     * instead of kept.
     */
    private fun reopen(activity: LauncherActivity, item: Int) {
        select(activity, R.id.home)
        select(activity, item)
    }

    @Test
    fun choosingARecordingDownloadsAndPlaysIt() {
        val (activity, list) = openTab(R.id.recordings, R.id.chime_recordings_list)
        assertEquals(2, list.adapter!!.itemCount)
        // The detail line begins with the recording's file name, so a prefix match is enough.
        assertTrue(list.texts(0).second.startsWith("team-weekly-12-10.mp4"))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        looper.idle()
        // The click downloads the recording before starting playback; nextStartedActivity takes
        // that intent off the shadow's queue.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RecordingPlaybackActivity::class.java.name, started.component!!.className)
        // The intent carries the path of the downloaded file, and the test backend's file text
        // begins with the meeting's title.
        val file = File(started.getStringExtra("recording_path")!!)
        assertTrue(file.readText().startsWith("Team weekly"))

        // a recording made after the tab was first opened tops the list when it is opened again
        val handler = ChimeMeetingHandler.instance
        // Starting and then stopping a recording in room 1000000001 adds a new recording; check()
        // inside the callback fails the test if the stop reports failure.
        handler.beginRecording(1000000001) { _, _, _ -> }
        handler.stopRecordingAsync(1000000001) { status -> check(status.success) }
        reopen(activity, R.id.recordings)
        assertEquals("Ann's room", activity.findViewById<RecyclerView>(R.id.chime_recordings_list).texts(0).first)
    }
}
