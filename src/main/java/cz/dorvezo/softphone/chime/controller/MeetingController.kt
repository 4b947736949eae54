package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import chat.ChatMessageStorage
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole
import recording.RecordingInfo

/**
 * The one running meeting, shared by the meeting screen and the meetings tabs.
 */
class MeetingController private constructor() {
    interface Listener {
        fun onStartError()
        fun onSessionEnded(type: String, message: String, joinRequired: Boolean, terminationStatus: Int)
        fun onRoleAssigned(role: UserRole)
        fun onRoleUpdated(role: UserRole, canMuteAudio: Boolean)
        fun onScreenRoleChanged(role: UserRole, canShareScreen: Boolean)
        fun onCameraDisabledByModerator()
        fun onMicMutedByModerator()
        fun onAttendeeAudioChanged(attendeeId: String, isAudioRequested: Boolean)
        fun onStateUpdated()
        fun onAudioSessionDropped()
    }

    /** The room's locks as this session last set them. */
    class MeetingState {
        var meetingLocked = false
            private set
        var screenSharingLocked = false
            private set

        fun setMeetingLocked(locked: Boolean) {
            meetingLocked = locked
        }

        fun setScreenSharingLocked(locked: Boolean) {
            screenSharingLocked = locked
        }

        fun reset() {
            meetingLocked = false
            screenSharingLocked = false
        }
    }

    private val room = MutableLiveData<ChimeMeetingRoom>()
    private val inSession = MutableLiveData(false)
    private val micMuted = MutableLiveData(false)
    private val videoEnabled = MutableLiveData(false)
    private val attendeeUpdate = MutableLiveData<AttendeesUpdateInfo>()
    private val videoStateUpdate = MutableLiveData<AttendeesUpdateInfo>()
    private val activeSpeaker = MutableLiveData<AudioFocusInfo>()
    private val recordingInfo = MutableLiveData<RecordingInfo>()
    private val audioDeviceUpdate = MutableLiveData<List<String>>()
    private val voiceFocus = MutableLiveData(false)
    private val chatStorage = ChatMessageStorage()
    private val meetingState = MeetingState()
    private val attendees = LinkedHashMap<String, RosterAttendee>()
    private var listener: Listener? = null
    private var setup: MeetingSetup? = null

    /** The room of the running meeting, as its latest change left it. */
    val meetingRoom: LiveData<ChimeMeetingRoom>
        get() = room

    /** True while a session runs: the meeting screen then attaches to it instead of starting one. */
    fun getIsMuted(): LiveData<Boolean> = inSession
    fun getIsMicMuted(): LiveData<Boolean> = micMuted
    fun getIsVideoEnabled(): LiveData<Boolean> = videoEnabled
    fun getOnAttendeeUpdate(): LiveData<AttendeesUpdateInfo> = attendeeUpdate
    fun getOnVideoStateUpdate(): LiveData<AttendeesUpdateInfo> = videoStateUpdate
    fun getActiveSpeaker(): LiveData<AudioFocusInfo> = activeSpeaker
    fun getRecordingInfo(): LiveData<RecordingInfo> = recordingInfo
    fun getAudioDeviceUpdate(): LiveData<List<String>> = audioDeviceUpdate
    fun isVoiceFocusEnabled(): LiveData<Boolean> = voiceFocus
    fun getChatStorage() = chatStorage
    fun getMeetingState() = meetingState
    fun getMeetingId(): Long = setup?.getRoom()?.id ?: 0L
    fun getAttendees(): List<RosterAttendee> = attendees.values.toList()
    fun getAttendeeMap(): Map<String, RosterAttendee> = attendees
    fun getSelfAttendee(): RosterAttendee? = attendees.values.firstOrNull { it.local }
    fun getAudioDevices(): List<String> = emptyList()
    fun getSelectedAudio(): String? = null
    fun getVideoCount(type: VideoViewBinder.TileType): Int = 0

    fun startSession(setup: MeetingSetup, listener: Listener) {
        this.setup = setup
        this.listener = listener
        room.value = setup.getRoom()
        inSession.value = true
    }

    fun attachListener(listener: Listener) {
        this.listener = listener
    }

    fun detachFromSession() {
        listener = null
    }

    fun release() {
        listener = null
    }

    fun stopMeeting() {
        inSession.value = false
        attendees.clear()
        chatStorage.reset()
        setup = null
    }

    fun startMeeting() {}
    fun toggleMute() {}
    fun startVideo() {}
    fun toggleRecording() {}
    fun toggleVoiceFocus() {}
    fun switchAudioRoute() {}
    fun selectAudioDevice(index: Int) {}
    fun setActiveSpeaker(attendeeId: String, speaking: Boolean) {}
    fun pinAttendee(id: String) {}
    fun showOptions(id: String, shown: Boolean) {}

    /** Whether this user may start a recording now. */
    fun restoreRecordingStatus(): Boolean = recordingInfo.value?.getStatus() != RecordingStatus.Running

    fun updateRoom(room: ChimeMeetingRoom) {
        this.room.value = room
    }

    companion object {
        private val controller by lazy { MeetingController() }

        @JvmStatic
        fun getInstance(): MeetingController = controller
    }
}
