/*
 * Runs the meeting screen by connecting a MeetingView to a shared MeetingController, a
 * ModeratorControlsHandler and ChimeMeetingHandler. The controller's LiveData streams feed the
 * view: mic, video, attendees, active speaker, recording, audio device, voice focus and unread
 * chat count. User actions come back through the listener callbacks. They go to the controller, to
 * the moderation handler, or to ChimeMeetingHandler for room changes on the server. onCreate
 * either starts a session from the intent's setup or reuses the running one. onResume attaches
 * this activity as the controller listener and onStop detaches it. The lock toggles disable their
 * controls while a room update is pending and set them again from its callbacks.
 */
package cz.dorvezo.softphone.chime

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import audioroute.AudioRouteDialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.app.BaseActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.controller.VideoViewBinder
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.softphone.chime.fragment.LeaveMeetingFragment
import cz.dorvezo.softphone.chime.fragment.MeetingInfoFragment
import cz.dorvezo.softphone.chime.fragment.MeetingParticipantsFragment
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.role.UserRole
import listeners.ChatListener
import listeners.MeetingInfoListener
import meetingutil.ChimeUtils
import meetingutil.MeetingViewType
import meetingview.MeetingView
import meetingview.MeetingViewImpl
import moderation.ModeratorControlsHandler
import screenutil.ScreenUtils
import uiutil.DialogUtils
import uiutil.PermissionRequester
import cz.dorvezo.util.ToastUtil
import recording.RecordingInfo

/**
 * Orientation is driven from code through setRequestedOrientation in setLandscape and
 * restoreOrientation.
 */
@SuppressLint("SourceLockedOrientationActivity")
class MeetingActivity : BaseActivity(), MeetingView.Listener, MeetingController.Listener,
    LeaveMeetingFragment.Listener, MeetingInfoListener, ChatListener, AudioRouteDialogFragment.Listener {
    /**
     * Used for the server-side calls made here: ending the meeting for everyone and the lock or
     * screen-sharing updates.
     */
    private val chimeMeetingHandler: ChimeMeetingHandler = ChimeMeetingHandler.instance
    /**
     * Obtained through getInstance(). onCreate reads its in-session flag to decide between reusing
     * a session and starting a new one.
     */
    private val meetingController: MeetingController = MeetingController.getInstance()
    /**
     * Built in onCreate. Every display change in this class goes through it, so no callback may
     * reach it before onCreate has assigned it.
     */
    private lateinit var meetingActivityViewMvx: MeetingView
    /**
     * Routes attendee moderation actions. Its two lambdas report a StatusInfo result and toggle
     * the progress indicator back on this activity.
     */
    private lateinit var moderatorControlsHandler: ModeratorControlsHandler
    /**
     * Holds the latest current and previous speaker ids from getActiveSpeaker. Both are null until
     * the first update, and refreshMeetingView reads them from here.
     */
    private var audioFocusInfo = AudioFocusInfo(null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // May be null. In that case initMeetingSession logs a warning and finishes when no session
        // is running.
        val setup: MeetingSetup? = intent.getParcelableExtra("extra_meeting_initial_setup")
        // The personal flag is false whenever the setup or its room is null.
        meetingActivityViewMvx = MeetingViewImpl(layoutInflater, savedInstanceState, null, meetingController, setup?.getRoom()?.personal == true, this)
        moderatorControlsHandler = ModeratorControlsHandler(meetingController,
            { this.showModerationResult(it) },
            { this.showProgress(it) })
        // When getIsInSession() is true, the activity only attaches to the controller and starts no
        // new session. onDestroy checks the same flag before calling release().
        if (meetingController.getIsInSession().value == true) {
            meetingController.attachListener(this)
        } else {
            // finish() does not return early, so the view setup and observers below still run
            // after a missing setup.
            initMeetingSession(setup)
        }
        // Registration and setContentView come after the session branch, so startSession runs
        // before the view is on screen.
        meetingActivityViewMvx.registerListener(this)
        setContentView(meetingActivityViewMvx.rootView)
        meetingActivityViewMvx.setAttendees(meetingController.getAttendees())
        // A null room leaves the moderator and screen-sharing controls as the view set them up.
        val room = meetingController.meetingRoom.value
        if (room != null) {
            updateModeratorControls(room.myRole, room.lockedMeetingSession, true)
            updateScreenSharingControls(room.myRole, room.lockedScreenSharingSession, true)
        }
        // Each observer is bound to this activity's lifecycle. LiveData delivers the current value
        // once the activity is started, so the view gets initial state without explicit calls.
        meetingController.getIsMicMuted().observe(this) { onMicMuted(it) }
        meetingController.getIsVideoEnabled().observe(this) { onVideoStarted(it) }
        meetingController.getOnAttendeeUpdate().observe(this) { updateAttendeesDisplay(it) }
        meetingController.getOnVideoStateUpdate().observe(this) { updateAttendeesDisplay(it) }
        meetingController.getActiveSpeaker().observe(this) { updateAudioFocusDisplay(it) }
        meetingController.getRecordingInfo().observe(this) { updateRecordingDisplay(it) }
        // Every audio device update schedules its own delayed notice. Several quick changes
        // therefore produce several toasts.
        meetingController.getAudioDeviceUpdate().observe(this) { scheduleAudioSwitchNotice() }
        meetingController.isVoiceFocusEnabled().observe(this) { enableVoiceFocusMenu(it) }
        meetingController.getChatStorage().getOnUnreadCount().observe(this) { updateUnreadCount() }
        ScreenUtils.applyWindowFlags(this, false)
        window.setNavigationBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
    }

    /**
     * Pairs with the attach in onResume, so controller callbacks reach this activity only between
     * onResume and onStop.
     */
    override fun onStop() {
        super.onStop()
        meetingController.detachListener()
    }

    override fun onResume() {
        super.onResume()
        meetingController.attachListener(this)
        updateSpeakerOrientation()
    }

    /**
     * The view type is stored under "view_type". The bundle is later handed to MeetingViewImpl in
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("view_type", meetingActivityViewMvx.getViewType())
        super.onSaveInstanceState(outState)
    }

    /**
     * The controller is released only while its in-session flag is still true.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (meetingController.getIsInSession().value == true) {
            meetingController.release()
        }
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the chat message action opens the chat. Any other new intent is ignored.
        if (intent.action == "cz.dorvezo.softphone.CHIME_MESSAGE") {
            showChatFragment()
        }
    }

    /**
     * The request is skipped when not resumed or when that orientation is already set.
     */
    override fun setLandscape(landscape: Boolean) {
        if (isActivityResumed) {
            if (landscape && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            } else if (!landscape && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }
    }

    private fun initMeetingSession(meetingSetup: MeetingSetup?) {
        if (meetingSetup != null) {
            // Join-as-muted defaults to false when the extra is absent.
            meetingController.startSession(meetingSetup, this, intent.getBooleanExtra("extra_join_as_muted", false))
        } else {
            // Without a setup there is nothing to join, so the activity closes instead of showing
            // an empty meeting.
            log.warning("Not able to init meeting session as missing setup.")
            finish()
        }
    }

    override fun onStartError() {
        ToastUtil.showToast(R.string.chime_meeting_start_error)
        finish()
    }

    /**
     * Puts the info panel into meeting_info_view, replacing any panel already there.
     * onCancelClicked is what removes it.
     */
    private fun showMeetingInfo() {
        val meetingInfoFragment = MeetingInfoFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.meeting_info_view, meetingInfoFragment)
        // Once the transaction commits, the screen is forced back to portrait, whatever the
        // speaker view wanted.
        transaction.runOnCommit { restoreOrientation() }
        transaction.commit()
    }

    private fun showChatFragment() {
        val chatFragment = ChimeConversationFragment()
        val bundle = Bundle()
        // The chat fragment gets the meeting id through its arguments bundle.
        bundle.putLong("meeting_id", meetingController.getMeetingId())
        chatFragment.setArguments(bundle)
        chatFragment.show(supportFragmentManager, "ChimeConversationFragment")
    }

    override fun onSessionEnded(type: String, message: String, joinRequired: Boolean, terminationStatus: Int) {
        // ChimeUtils handles the ended-session reporting first. Only after that does the activity
        // stop the meeting and close.
        ChimeUtils.handleSessionEnded(type, message, joinRequired, terminationStatus)
        leaveMeeting()
    }

    /**
     * Reached only when the user's own recording is active. Cancel leaves the meeting running.
     */
    private fun showLeaveDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.chime_meeting_recording_in_progress).
            setMessage(R.string.chime_meeting_recording_in_progress_msg)
            .setPositiveButton(R.string.leave) { _, _ -> onLeaveConfirmed() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        DialogUtils.applyStyle(dialog)
        dialog.show()
    }

    private fun onLeaveConfirmed() {
        leaveMeeting()
    }

    private fun leaveMeeting() {
        // The meeting is stopped before finish() so the controller ends the call before the screen
        // goes away.
        meetingController.stopMeeting()
        finish()
    }

    override fun onLeaveRequested() {
        val recordingInfo = meetingController.getRecordingInfo().value
        // Example: an active recording started by someone else fails isOwnRecording(), so the user
        // leaves without a dialog.
        if (recordingInfo != null && recordingInfo.isActive() && recordingInfo.isOwnRecording()) {
            showLeaveDialog()
        } else {
            leaveMeeting()
        }
    }

    override fun showMeetingInfoPanel() {
        showMeetingInfo()
    }

    override fun showChat() {
        showChatFragment()
    }

    /**
     * When the info panel is open, the first back press closes it. The next back press takes the
     * default path.
     */
    override fun onBackPressed() {
        if (!onCancelClicked()) {
            super.onBackPressed()
        }
    }

    private fun restoreOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    /**
     * The orientation is recomputed first. True means the info panel was found and removed, and
     * false means nothing was consumed.
     */
    override fun onCancelClicked(): Boolean {
        updateSpeakerOrientation()
        val fragment = supportFragmentManager.findFragmentById(R.id.meeting_info_view)
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commit()
            return true
        }
        return false
    }

    override fun onDismiss() {
        updateSpeakerOrientation()
    }

    /**
     * The ordinal is ignored. Only a switch to gallery view rebuilds the speaker setup.
     */
    override fun onViewTypeChanged(viewType: MeetingViewType, ordinal: Int) {
        if (viewType == MeetingViewType.GALLERY_VIEW) {
            refreshMeetingView()
        }
    }

    override fun onMuteToggled() {
        meetingController.toggleMute()
    }

    override fun onRefreshRequested() {
        refreshMeetingView()
    }

    /**
     * Does nothing until the controller has a self attendee. The speaker and previous-speaker
     * lookups may return null. The third entry is the first attendee in list order whose
     * isActive() is true.
     */
    private fun refreshMeetingView() {
        if (meetingController.getSelfAttendee() != null) {
            meetingActivityViewMvx.setSpeakers(MeetingView.SpeakerSetup(
                meetingController.getAttendeeMap()[audioFocusInfo.getSpeakerId()],
                meetingController.getAttendeeMap()[audioFocusInfo.getPreviousSpeakerId()],
                meetingController.getAttendees().firstOrNull { it.isActive() },
                meetingController.getSelfAttendee()!!))
        }
    }

    override fun onAttendeeSelected(id: String) {
        moderatorControlsHandler.selectAttendee(id)
    }

    override fun onAssignModeratorRequested(id: String) {
        moderatorControlsHandler.assignModerator(meetingController.meetingRoom.value, id)
    }

    override fun onAttendeeRemoveRequested(id: String) {
        moderatorControlsHandler.removeAttendee(id)
    }

    override fun onAttendeeOptionsRequested(id: String) {
        moderatorControlsHandler.showAttendeeOptions(meetingController.meetingRoom.value, id)
    }

    override fun onAttendeeOptionsClosed(id: String) {
        moderatorControlsHandler.closeAttendeeOptions(id)
    }

    /**
     * ATTENDEE updates patch tiles or rebuild the list. VIDEO_STATE updates refresh the video
     * layout.
     */
    private fun updateAttendeesDisplay(updateInfo: AttendeesUpdateInfo) {
        when (updateInfo.getType()) {
            AttendeesUpdateInfo.UpdateType.ATTENDEE -> {
                // Updates the tiles of the given attendees, refreshing the speaker layout when asked to
                val updateTiles = { attendeeIds: Set<String>, refreshSpeakers: Boolean ->
                    for (attendeeId in attendeeIds) {
                        val info = meetingController.getAttendeeMap()[attendeeId]
                        if (info != null) {
                            meetingActivityViewMvx.updateAttendeeTile(info)
                        }
                        if (refreshSpeakers) {
                            refreshMeetingView()
                        }
                    }
                }
                // refreshSpeakers is checked inside the loop, so refreshMeetingView runs once per
                // pinned id. For example, three pinned ids give three refreshes.
                if (updateInfo.hasPinned()) {
                    updateTiles(updateInfo.getPinned(), true)
                }
                // Changed ids get tile updates but no speaker refresh.
                if (updateInfo.hasChanged()) {
                    updateTiles(updateInfo.getChanged(), false)
                    for (attendeeId in updateInfo.getChanged()) {
                        val info = meetingController.getAttendeeMap()[attendeeId]
                        if (info != null) {
                            meetingActivityViewMvx.updateAttendeeTile(info)
                        }
                    }
                }
                // Any added or removed attendee replaces the whole list, and an open context menu
                // is closed with it.
                if (updateInfo.hasAdded() || updateInfo.hasRemoved()) {
                    meetingActivityViewMvx.setAttendees(meetingController.getAttendees())
                    if (meetingActivityViewMvx.isContextMenuOpen()) {
                        closeContextMenu()
                    }
                }
            }
            AttendeesUpdateInfo.UpdateType.VIDEO_STATE -> {
                // An update with no changed, added or removed entries leaves the video display
                // untouched.
                if (updateInfo.hasChanged() || updateInfo.hasAdded() || updateInfo.hasRemoved()) {
                    meetingActivityViewMvx.refreshVideoState()
                    refreshMeetingView()
                }
            }
        }
    }

    override fun onPermissionsRequired() {
        // Video starts only when the camera permission is granted. A denial does nothing.
        PermissionRequester.requestCamera {
            if (it.isGranted()) {
                meetingController.startVideo()
            }
        }
    }

    private fun showParticipantsList() {
        // With no attendees, the participants sheet is not opened.
        if (meetingController.getAttendees().isNotEmpty()) {
            MeetingParticipantsFragment().show(supportFragmentManager, "MeetingParticipantsFragment")
        }
    }

    override fun onParticipantsRequested() {
        showParticipantsList()
    }

    /**
     * The meeting state is reset and termination is requested with an empty callback. The activity
     * leaves at once without waiting for the server's reply.
     */
    override fun onEndMeetingForAll() {
        meetingController.getMeetingState().reset()
        chimeMeetingHandler.terminateMeetingAsync(meetingController.getMeetingId()) { }
        leaveMeeting()
    }

    override fun showLeaveMeetingDialog() {
        LeaveMeetingFragment().show(supportFragmentManager, "LeaveMeetingFragment")
    }

    private fun scheduleAudioSwitchNotice() {
        // Waits 900 ms on AndroidUtil.handler before reading the selected device, so the toast
        // names the device chosen after the update.
        AndroidUtil.handler.postDelayed({ showAudioSwitchMessage() }, 900L)
    }

    private fun showAudioSwitchMessage() {
        val deviceName = ChimeUtils.getAudioDeviceName(meetingController.getSelectedAudio())
        // An empty device name falls back to the generic switch message.
        meetingActivityViewMvx.showToast(if (deviceName.length > 0) getString(R.string.chime_meeting_meeting_switch_audio_to, deviceName) else getString(R.string.chime_meeting_meeting_switch_audio))
    }

    private fun updateSpeakerOrientation() {
        // Landscape only in speaker view with at least one content tile. Gallery view, or speaker
        // view with zero content tiles, asks for portrait.
        setLandscape(meetingActivityViewMvx.getViewType() == MeetingViewType.SPEAKER_VIEW && meetingController.getVideoCount(VideoViewBinder.TileType.CONTENT) > 0)
    }

    private fun updateAudioFocusDisplay(audioFocusInfo: AudioFocusInfo) {
        // Stored before the refresh because refreshMeetingView reads the ids from this field.
        this.audioFocusInfo = audioFocusInfo
        // Both the new and the previous speaker tiles are redrawn so the highlight moves between
        // them. Null or empty ids are skipped.
        if (!audioFocusInfo.getSpeakerId().isNullOrEmpty()) {
            meetingController.getAttendeeMap()[audioFocusInfo.getSpeakerId()]?.let {
                meetingActivityViewMvx.updateAttendeeTile(it)
            }
        }
        if (!audioFocusInfo.getPreviousSpeakerId().isNullOrEmpty()) {
            meetingController.getAttendeeMap()[audioFocusInfo.getPreviousSpeakerId()]?.let {
                meetingActivityViewMvx.updateAttendeeTile(it)
            }
        }
        refreshMeetingView()
    }

    override fun onRoleAssigned(role: UserRole) {
        // Recording info not posted yet leaves the recording display as it is.
        meetingController.getRecordingInfo().value?.let { updateRecordingDisplay(it) }
        // Only MODERATOR shows the assigned text. Any other role, OWNER included, shows the
        // revoked text.
        ToastUtil.showToast(if (role == UserRole.MODERATOR) R.string.chime_meeting_assigned_moderator_access else R.string.chime_meeting_revoked_moderator_access)
    }

    override fun onRoleUpdated(role: UserRole, meetingLocked: Boolean) {
        updateModeratorControls(role, meetingLocked, true)
    }

    override fun onScreenRoleChanged(role: UserRole, screenSharingLocked: Boolean) {
        updateScreenSharingControls(role, screenSharingLocked, true)
    }

    override fun onCameraDisabledByModerator() {
        ToastUtil.showToast(R.string.chime_meeting_camera_disabled_moderator)
    }

    override fun onAttendeeAudioChanged(attendeeId: String, speaking: Boolean) {
        meetingController.setActiveSpeaker(attendeeId, speaking)
    }

    override fun onMicMutedByModerator() {
        ToastUtil.showToast(R.string.chime_meeting_mic_muted_moderator)
    }

    override fun onUnlockScreenSharingRequested() {
        setScreenSharingLocked(false)
    }

    override fun onLockScreenSharingRequested() {
        setScreenSharingLocked(true)
    }

    override fun onStopRecordingRequested() {
        meetingController.toggleRecording()
    }

    override fun onVoiceFocusToggled() {
        meetingController.toggleVoiceFocus()
    }

    private fun updateScreenSharingControls(role: UserRole, locked: Boolean, enabled: Boolean) {
        // OWNER and MODERATOR get the screen-sharing controls. Every other role gets them hidden
        // or inactive, as the view decides.
        meetingActivityViewMvx.setScreenSharingControls(role == UserRole.OWNER || role == UserRole.MODERATOR, locked, enabled)
    }

    private fun updateModeratorControls(role: UserRole, locked: Boolean, enabled: Boolean) {
        // The same role rule as the screen-sharing controls, applied to the meeting lock controls.
        meetingActivityViewMvx.setModeratorControls(role == UserRole.OWNER || role == UserRole.MODERATOR, locked, enabled)
    }

    private fun updateRecordingDisplay(recordingInfo: RecordingInfo) {
        // Running and Starting both show the indicator, and Starting passes the extra true flag.
        // Any other status shows the stopped state with the controller's restoreRecordingStatus()
        // result.
        when (recordingInfo.getStatus()) {
            RecordingStatus.Running -> meetingActivityViewMvx.showRecording(recordingInfo.isOwnRecording())
            RecordingStatus.Starting -> meetingActivityViewMvx.showRecording(recordingInfo.isOwnRecording(), true)
            else -> meetingActivityViewMvx.showRecordingStopped(meetingController.restoreRecordingStatus())
        }
    }

    private fun updateUnreadCount() {
        // The count is read from chat storage each time instead of from the observed value.
        meetingActivityViewMvx.setUnreadCount(meetingController.getChatStorage().getUnreadCount())
    }

    override fun onStateUpdated() {
        refreshMeetingView()
    }

    override fun onAudioSessionDropped() {
        // Losing the audio session ends the meeting on this device after a toast.
        ToastUtil.showToast(R.string.chime_meeting_audio_session_dropped)
        leaveMeeting()
    }

    override fun onAudioRouteRequested() {
        // More than two devices opens the picker dialog. With two or fewer, switchAudioRoute is
        // called directly. For example, two devices give a direct switch with no dialog.
        if (meetingController.getAudioDevices().size > 2) {
            val audioRouteDialogFragment = AudioRouteDialogFragment()
            audioRouteDialogFragment.setController(meetingController)
            audioRouteDialogFragment.show(supportFragmentManager, "ChimeAudioRouteDialogFragment")
        } else {
            meetingController.switchAudioRoute()
        }
    }

    override fun onAudioRouteIndexChanged(index: Int) {
        meetingController.selectAudioDevice(index)
    }

    private fun showModerationResult(status: StatusInfo) {
        // Progress is hidden for every result. Success shows nothing.
        showProgress(false)
        if (!status.success) {
            // A non-empty server message is shown as is. Otherwise a generic moderator error text
            // is used.
            if (status.message.length > 0) {
                ToastUtil.showToastText(status.message)
            } else {
                ToastUtil.showToast(R.string.chime_meeting_moderator_access_error)
            }
        }
    }

    override fun onUnlockMeetingRequested() {
        setMeetingLocked(false)
    }

    override fun onLockMeetingRequested() {
        setMeetingLocked(true)
    }

    override fun onMeetingStartRequested() {
        meetingController.startMeeting()
    }

    private fun setMeetingLocked(locked: Boolean) {
        val meetingRoom = meetingController.meetingRoom.value ?: return
        // The controls are updated at once with enabled=false while the request is pending.
        updateModeratorControls(meetingRoom.myRole, locked, false)
        // Sends a single lockedMeetingSession field change with the room's current version. The
        // first callback sets the controls back to the opposite of the requested value. The second
        // records the lock in the meeting state, re-enables the controls and stores the room it
        // receives.
        chimeMeetingHandler.updateMeetingWithRetry(
            meetingRoom.id,
            arrayOf(FieldChange("lockedMeetingSession", Json(locked))),
            meetingRoom.version,
            -1,
            {
                updateModeratorControls(meetingRoom.myRole, !locked, true)
            },
            {
                meetingController.getMeetingState().setMeetingLocked(locked)
                updateModeratorControls(meetingRoom.myRole, locked, true)
                meetingController.updateRoom(it)
            }
        )
    }

    private fun setScreenSharingLocked(screenSharingLocked: Boolean) {
        // With no room loaded, the request is dropped and the controls stay as they are.
        val meetingRoom = meetingController.meetingRoom.value ?: return
        updateScreenSharingControls(meetingRoom.myRole, screenSharingLocked, false)
        // Same flow as setMeetingLocked, using the lockedScreenSharingSession field. The first
        // callback reverts to !screenSharingLocked, and the second applies the lock and stores the
        // room it receives.
        chimeMeetingHandler.updateMeetingWithRetry(
            meetingRoom.id,
            arrayOf(FieldChange("lockedScreenSharingSession", Json(screenSharingLocked))),
            meetingRoom.version,
            -1,
            {
                updateScreenSharingControls(meetingRoom.myRole, !screenSharingLocked, true)
            },
            {
                meetingController.getMeetingState().setScreenSharingLocked(screenSharingLocked)
                updateScreenSharingControls(meetingRoom.myRole, screenSharingLocked, true)
                meetingController.updateRoom(it)
            }
        )
    }

    override fun shareMeetingRoom() {
        // Sharing is skipped while the controller has no room.
        val chimeMeetingRoom = meetingController.meetingRoom.value ?: return
        ChimeUtils.shareMeetingRoom(this, chimeMeetingRoom)
    }

    private fun onMicMuted(muted: Boolean) {
        meetingActivityViewMvx.setMicMuted(muted)
    }

    private fun enableVoiceFocusMenu(enabled: Boolean) {
        meetingActivityViewMvx.setVoiceFocusEnabled(enabled)
    }

    private fun onVideoStarted(started: Boolean) {
        meetingActivityViewMvx.setVideoStarted(started)
    }

    private fun showProgress(show: Boolean) {
        meetingActivityViewMvx.setProgressVisible(show)
    }

    companion object {
        /**
         * Used by initMeetingSession to warn about a missing setup.
         */
        private val log = Log(MeetingActivity::class.java)
    }
}
