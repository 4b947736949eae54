/*
 * Robolectric tests of the meeting screen: attendee tiles, mic, video and audio route, recording
 * and locks, moderator actions on tiles, sessions ended by backend events, and the speaker view.
 * The shadow backend is reset before each test, and the controller's meeting is stopped after
 * each, because MeetingController is a shared singleton and a session left running would carry
 * over. Meetings are joined and opened through MeetingTestSupport, and backend state is checked by
 * fetching the room again rather than by reading the screen.
 */
package cz.dorvezo.softphone.chime.meeting

import android.Manifest
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeAttendeeInfo
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.click
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.handler
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.idle
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.join
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.latestDialog
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.menu
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.open
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.press
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.tile
import cz.dorvezo.softphone.chime.meeting.MeetingTestSupport.tiles
import cz.dorvezo.stubs.meetings.ShadowChimeMeetingHandler
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeetingActivityTest {
    /**
     * The same instance the activity uses, so its live data reflects what the screen did.
     */
    private val controller = MeetingController.getInstance()

    @Before
    fun freshBackend() = ShadowChimeMeetingHandler.reset()

    @After
    fun leave() = controller.stopMeeting()

    /** Ann joins Eva's open office hour, where she is a moderator. */
    private fun moderatedMeeting(): MeetingActivity {
        // Ann is made a moderator of room 1000000004 before joining, which the recording, lock and
        // attendee checks need.
        handler.assignModeratorTo(1000000004, "ann") { _, status -> check(status.success) }
        idle()
        return open(join(1000000004)).get()
    }

    /**
     * Fetches the stored room from the backend, so that assertions see the saved flags and
     * moderators.
     */
    private fun room(id: Long): ChimeMeetingRoom {
        var room: ChimeMeetingRoom? = null
        handler.fetchMeeting(id) { fetched, _ -> room = fetched }
        idle()
        return room!!
    }

    private fun MeetingActivity.tileState(name: String) = tile(name).findViewById<TextView>(R.id.tile_state).text.toString()

    @Test
    fun meetingShowsAttendeesAndTogglesMicVideoAndAudioRoute() {
        val activity = open(join(1000000004)).get()
        // The order of tiles is not checked, so they are compared as sets; the own tile carries
        // "(you)".
        assertEquals(setOf("Ann Novak (you)", "Eva Dvorak"), activity.tiles().toSet())

        activity.click(R.id.mic_button)
        assertEquals(true, controller.getIsMicMuted().value)
        assertTrue(activity.tileState("Ann").startsWith("Muted"))
        activity.click(R.id.mic_button)
        assertEquals(false, controller.getIsMicMuted().value)

        // Camera permission is granted before pressing video, so the toggle can turn video on.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.click(R.id.video_button)
        assertEquals(true, controller.getIsVideoEnabled().value)
        assertTrue(activity.tileState("Ann").contains("Video"))
        activity.click(R.id.video_button)
        assertEquals(false, controller.getIsVideoEnabled().value)

        // two devices (speaker, handset): the route switches to the other one
        assertEquals("Speaker", controller.getSelectedAudio()!!.label)
        activity.menu(R.id.meeting_menu_audio)
        assertEquals("Handset", controller.getSelectedAudio()!!.label)
        // isSpeakerphoneOn is deprecated, hence the suppression; the handset route must turn the
        // speakerphone off.
        @Suppress("DEPRECATION")
        assertFalse(activity.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        // The route toast shows only after 900 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals("Audio switched to Handset", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingAndLocksGoToTheBackendAndLeavingWhileRecordingAsks() {
        val activity = moderatedMeeting()
        // The local user starts the recording, so it counts as their own and the recording banner
        // shows.
        activity.click(R.id.record_button)
        val recording = controller.getRecordingInfo().value!!
        assertEquals(RecordingStatus.Running, recording.getStatus())
        assertTrue(recording.isOwnRecording())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.meeting_recording).visibility)

        // Both lock items are stored on the room in the backend, and the controller's meeting
        // state reports the meeting lock.
        activity.menu(R.id.meeting_menu_lock)
        activity.menu(R.id.meeting_menu_lock_screen)
        assertTrue(room(1000000004).lockedMeetingSession)
        assertTrue(room(1000000004).lockedScreenSharingSession)
        assertTrue(controller.getMeetingState().meetingLocked)

        // Ending first asks for confirmation, then asks again because a recording runs; declining
        // the second dialog keeps the activity open.
        activity.click(R.id.end_button)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        val ask = latestDialog()
        assertEquals("Recording in progress", ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        ask.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)

        // Confirming both dialogs finishes the activity and ends the session.
        activity.click(R.id.end_button)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertEquals(false, controller.getIsInSession().value)

        // joining again, the menu offers to unlock the screen sharing that is still locked
        open(join(1000000004)).get().click(R.id.more_button)
        assertEquals("Unlock screen sharing", ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.meeting_menu_lock_screen).title.toString())
    }

    @Test
    fun moderatorGivesRightsRemovesAttendeeAndEndsMeetingForAll() {
        val activity = moderatedMeeting()
        // A long press opens the options of Eva's tile; its moderator action adds eva to the
        // stored room's moderators.
        activity.tile("Eva").performLongClick()
        idle()
        assertEquals(View.VISIBLE, activity.tile("Eva").findViewById<View>(R.id.tile_options).visibility)
        activity.tile("Eva").findViewById<View>(R.id.tile_moderator).performClick()
        idle()
        assertTrue(room(1000000004).moderators.any { it.cloudUsername == "eva" })

        activity.tile("Eva").performLongClick()
        idle()
        // Removing Eva takes her out of the meeting, leaving only the own tile.
        activity.tile("Eva").findViewById<View>(R.id.tile_remove).performClick()
        idle()
        assertEquals(listOf("Ann Novak (you)"), activity.tiles())

        activity.click(R.id.end_button)
        // The neutral button of the end dialog ends the meeting for everyone.
        latestDialog().press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(activity.isFinishing)
        // the meeting has ended: joining it again finds nobody else there
        assertEquals(1, join(1000000004).attendees.size)
    }

    @Test
    fun sessionEndsWhenMeetingEndsOrUserIsRemovedAndFailsWithoutJoinToken() {
        // Terminating the meeting in the backend finishes the screen with an ended-meeting toast.
        val ended = open(join(1000000001)).get()
        handler.terminateMeetingAsync(1000000001) {}
        idle()
        assertTrue(ended.isFinishing)
        assertEquals("The meeting has ended", ShadowToast.getTextOfLatestToast())

        val setup = join(1000000004)
        val removed = open(setup).get()
        // Removing the user's own attendee id finishes the screen with a removal toast.
        handler.removeAttendee(setup.joinInfo.attendeeInfo.attendeeId, 1000000004) {}
        idle()
        assertTrue(removed.isFinishing)
        assertEquals("You were removed from the meeting", ShadowToast.getTextOfLatestToast())

        val info = setup.joinInfo
        // The same join info but with an empty join token; opening with it must fail to start and
        // close the screen.
        val noToken = ChimeJoinMeetingInfo(info.chimeMeetingId, info.externalMeetingId, info.mediaRegion, info.mediaPlacementInfo,
            ChimeAttendeeInfo(info.attendeeInfo.attendeeId, info.attendeeInfo.externalUserId, ""))
        val rejected = open(MeetingSetup(noToken, setup.getRoom(), setup.attendees)).get()
        assertTrue(rejected.isFinishing)
        assertEquals("The meeting could not be started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun speakerViewShowsThePinnedAttendeeElseTheSpeaker() {
        val activity = open(join(1000000004)).get()
        // With nobody else speaking, the active speaker is the user, so the speaker view first
        // shows the own tile.
        val self = controller.getSelfAttendee()!!
        assertEquals(self.id, controller.getActiveSpeaker().value!!.getSpeakerId())
        activity.menu(R.id.meeting_menu_view_type)
        val speaker = activity.findViewById<View>(R.id.meeting_speaker)
        assertEquals("Ann Novak (you)", speaker.findViewById<TextView>(R.id.tile_name).text.toString())

        // Back to gallery, a click pins Eva's tile, and the speaker view then shows her instead of
        // the active speaker.
        activity.menu(R.id.meeting_menu_view_type)
        activity.tile("Eva").performClick()
        activity.menu(R.id.meeting_menu_view_type)
        assertEquals("Eva Dvorak", speaker.findViewById<TextView>(R.id.tile_name).text.toString())
        // Clicking the speaker view unpins, so the active speaker, the user, returns.
        speaker.performClick()
        idle()
        assertEquals("Ann Novak (you)", speaker.findViewById<TextView>(R.id.tile_name).text.toString())
    }
}
