package meetingview

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.RosterAttendee
import meetingutil.MeetingViewType

class MeetingViewImpl(
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    container: ViewGroup?,
    private val controller: MeetingController,
    private val personalRoom: Boolean,
    private val activity: Activity
) : MeetingView {
    override val rootView: View = inflater.inflate(R.layout.meeting_activity, container, false)
    private var listener: MeetingView.Listener? = null
    private var viewType = savedInstanceState?.getSerializable("view_type") as MeetingViewType? ?: MeetingViewType.GALLERY_VIEW

    override fun registerListener(listener: MeetingView.Listener) {
        this.listener = listener
    }

    override fun getViewType() = viewType
    override fun setAttendees(attendees: List<RosterAttendee>) {}
    override fun updateAttendeeTile(attendee: RosterAttendee) {}
    override fun setSpeakers(setup: MeetingView.SpeakerSetup) {}
    override fun refreshVideoState() {}
    override fun isContextMenuOpen() = false
    override fun setMicMuted(muted: Boolean) {}
    override fun setVideoStarted(started: Boolean) {}
    override fun setVoiceFocusEnabled(enabled: Boolean) {}
    override fun showRecording(isRecording: Boolean, starting: Boolean) {}
    override fun showRecordingStopped(canRecord: Boolean) {}
    override fun setModeratorControls(isModerator: Boolean, locked: Boolean, enabled: Boolean) {}
    override fun setScreenSharingControls(isModerator: Boolean, locked: Boolean, enabled: Boolean) {}
    override fun setUnreadCount(count: Int) {}
    override fun setProgressVisible(visible: Boolean) {}
    override fun showToast(text: String) {}
}
