/*
 * Declares the contract between the meeting screen's view and whoever drives it. The driver pushes
 * roster, speaker, media, recording, lock and unread state in through the setters. The view
 * reports the user's taps and menu picks back through the Listener given to registerListener.
 */
package meetingview

import android.view.View
import cz.dorvezo.softphone.chime.data.RosterAttendee
import meetingutil.MeetingViewType

/** The meeting screen's view: attendee tiles, speaker or gallery layout, control bar and its menu. */
interface MeetingView {
    val rootView: View

    /** Who the speaker layout shows: the speaker now, the one before, the first other attendee, this user. */
    class SpeakerSetup(val speaker: RosterAttendee?, val previousSpeaker: RosterAttendee?, val firstActive: RosterAttendee?, val self: RosterAttendee)

    /**
     * The id-taking callbacks receive the id of the attendee whose tile or option was used.
     */
    interface Listener {
        fun setLandscape(landscape: Boolean)
        fun showMeetingInfoPanel()
        fun showChat()
        fun showLeaveMeetingDialog()
        /**
         * ordinal is the enum position of viewType, passed alongside it.
         */
        fun onViewTypeChanged(viewType: MeetingViewType, ordinal: Int)
        fun onMuteToggled()
        fun onRefreshRequested()
        fun onPermissionsRequired()
        fun onParticipantsRequested()
        fun onAudioRouteRequested()
        fun onVoiceFocusToggled()
        fun onStopRecordingRequested()
        fun onMeetingStartRequested()
        fun onLockMeetingRequested()
        fun onUnlockMeetingRequested()
        fun onLockScreenSharingRequested()
        fun onUnlockScreenSharingRequested()
        fun onAttendeeSelected(id: String)
        fun onAttendeeOptionsRequested(id: String)
        fun onAssignModeratorRequested(id: String)
        fun onAttendeeRemoveRequested(id: String)
        fun onAttendeeOptionsClosed(id: String)
    }

    fun registerListener(listener: Listener)
    fun getViewType(): MeetingViewType
    fun setAttendees(attendees: List<RosterAttendee>)
    fun updateAttendeeTile(attendee: RosterAttendee)
    fun setSpeakers(setup: SpeakerSetup)
    fun refreshVideoState()
    fun isContextMenuOpen(): Boolean
    fun setMicMuted(muted: Boolean)
    fun setVideoStarted(started: Boolean)
    fun setVoiceFocusEnabled(enabled: Boolean)
    /**
     * starting defaults to false, so callers that leave it out show a recording that is already
     * running.
     */
    fun showRecording(ownRecording: Boolean, starting: Boolean = false)
    fun showRecordingStopped(canRecord: Boolean)
    /**
     * The three flags say whether this user may moderate (the lock item is shown), whether the
     * lock is on (picks the lock or unlock title) and whether the item can be tapped.
     */
    fun setModeratorControls(isModerator: Boolean, locked: Boolean, enabled: Boolean)
    fun setScreenSharingControls(isModerator: Boolean, locked: Boolean, enabled: Boolean)
    fun setUnreadCount(count: Int)
    fun setProgressVisible(visible: Boolean)
    fun showToast(text: String)
}
