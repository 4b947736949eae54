/*
 * Holds the single running meeting as a lazily made singleton shared by the screens that show it.
 * startSession resets all per-meeting state, builds a DefaultMeetingSession and registers this
 * object as its audio-video, realtime, active-speaker and chat data observer. The SDK callbacks
 * keep the roster map and the tile map up to date and publish each change through LiveData, while
 * the Listener, when attached, hears the events that need the screen. Calls that reach the backend
 * go through ChimeMeetingHandler, and their answers land on the main-thread scope. stopMeeting
 * tears the session down, and startMeeting only restarts media that was started once and then
 * lost.
 */
package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import chat.ChatMessageStorage
import com.amazonaws.services.chime.sdk.meetings.audiovideo.ActiveSpeakerObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo.UpdateType
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.role.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import meetingutil.ChimeUtils
import org.json.JSONObject
import recording.RecordingInfo

/**
 * The one running meeting, shared by the meeting screen and the meetings tabs: the media session,
 * its attendees, mute, video, audio route, recording and chat.
 */
class MeetingController private constructor() : AudioVideoObserver, RealtimeObserver, ActiveSpeakerObserver {
    /**
     * Events the meeting screen must handle; while no listener is attached, the session-end paths
     * fall back to ChimeUtils and stopMeeting.
     */
    interface Listener {
        fun onStartError()
        fun onSessionEnded(type: String, message: String, joinRequired: Boolean, terminationStatus: Int)
        fun onRoleAssigned(role: UserRole)
        fun onRoleUpdated(role: UserRole, meetingLocked: Boolean)
        fun onScreenRoleChanged(role: UserRole, screenSharingLocked: Boolean)
        fun onCameraDisabledByModerator()
        fun onMicMutedByModerator()
        fun onAttendeeAudioChanged(attendeeId: String, speaking: Boolean)
        fun onStateUpdated()
        fun onAudioSessionDropped()
    }

    /** The room's locks as this session last set them. */
    class MeetingState {
        /**
         * Plain holders with no side effects; startSession calls reset so that one meeting's locks
         * never carry over to the next.
         */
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

    /**
     * Backend calls for recording, chat and attendee names; their callbacks update the LiveData
     * below, so they are expected on the main thread.
     */
    private val handler = ChimeMeetingHandler.instance
    /**
     * Main dispatcher, because the coroutines it runs set LiveData.value, which must happen on the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val room = MutableLiveData<ChimeMeetingRoom>()
    private val inSession = MutableLiveData(false)
    private val micMuted = MutableLiveData(false)
    private val videoEnabled = MutableLiveData(false)
    private val attendeeUpdate = MutableLiveData<AttendeesUpdateInfo>()
    private val videoStateUpdate = MutableLiveData<AttendeesUpdateInfo>()
    private val activeSpeaker = MutableLiveData(AudioFocusInfo(null, null))
    private val recordingInfo = MutableLiveData<RecordingInfo>()
    private val audioDeviceUpdate = MutableLiveData<List<MediaDevice>>()
    private val voiceFocus = MutableLiveData(false)
    private val chatStorage = ChatMessageStorage()
    private val meetingState = MeetingState()
    /**
     * Roster keyed by attendee id; the linked map keeps join order for getAttendees.
     */
    private val attendees = LinkedHashMap<String, RosterAttendee>()
    /** Video tiles by attendee id. */
    private val tiles = HashMap<String, VideoTileState>()
    private var listener: Listener? = null
    private var setup: MeetingSetup? = null
    private var audioVideo: AudioVideoFacade? = null
    private var started = false
    /** The mute or video change this user asked for, so one made by a moderator is told apart. */
    private var ownMuteRequest = false
    /**
     * Set by stopVideo and cleared by the next local tile change, which lets videoChanged tell a
     * moderator's camera stop apart from this user's own.
     */
    private var ownVideoStop = false
    /** The meeting was joined as muted: the microphone is muted once the audio starts. */
    private var joinMuted = false

    /** The room of the running meeting, as its latest change left it. */
    val meetingRoom: LiveData<ChimeMeetingRoom>
        get() = room

    /** True while a session runs: the meeting screen then attaches to it instead of starting one. */
    fun getIsInSession(): LiveData<Boolean> = inSession
    fun getIsMicMuted(): LiveData<Boolean> = micMuted
    fun getIsVideoEnabled(): LiveData<Boolean> = videoEnabled
    fun getOnAttendeeUpdate(): LiveData<AttendeesUpdateInfo> = attendeeUpdate
    fun getOnVideoStateUpdate(): LiveData<AttendeesUpdateInfo> = videoStateUpdate
    fun getActiveSpeaker(): LiveData<AudioFocusInfo> = activeSpeaker
    fun getRecordingInfo(): LiveData<RecordingInfo> = recordingInfo
    fun getAudioDeviceUpdate(): LiveData<List<MediaDevice>> = audioDeviceUpdate
    fun isVoiceFocusEnabled(): LiveData<Boolean> = voiceFocus
    fun getChatStorage() = chatStorage
    fun getMeetingState() = meetingState
    /**
     * 0 while no meeting is set up, for example after stopMeeting.
     */
    fun getMeetingId(): Long = setup?.getRoom()?.id ?: 0L
    fun getAttendees(): List<RosterAttendee> = attendees.values.toList()
    fun getAttendeeMap(): Map<String, RosterAttendee> = attendees
    /**
     * The roster entry created for this session's own attendee id; null until the SDK reports that
     * attendee as joined.
     */
    fun getSelfAttendee(): RosterAttendee? = attendees.values.firstOrNull { it.local }
    fun getAudioDevices(): List<MediaDevice> = audioVideo?.listAudioDevices().orEmpty()
    fun getSelectedAudio(): MediaDevice? = audioVideo?.getActiveAudioDevice()
    /**
     * Counts tiles whose isContent flag matches the requested type: CONTENT counts shared-content
     * tiles and VIDEO counts camera tiles.
     */
    fun getVideoCount(type: VideoViewBinder.TileType): Int =
        tiles.values.count { it.isContent == (type == VideoViewBinder.TileType.CONTENT) }

    /** Joins the media session of a meeting the backend let this user join, muted if asked. */
    fun startSession(setup: MeetingSetup, listener: Listener, muted: Boolean = false) {
        val info = setup.joinInfo
        this.setup = setup
        this.listener = listener
        joinMuted = muted
        // Clears everything left by a previous meeting before the new session can raise callbacks
        // into these maps.
        attendees.clear()
        tiles.clear()
        started = false
        chatStorage.reset()
        meetingState.reset()
        micMuted.value = false
        videoEnabled.value = false
        activeSpeaker.value = AudioFocusInfo(null, null)
        // Starts out as Stopped, credited to the room's recorder; refreshRecordingStatus below
        // then reads the real state from the backend.
        recordingInfo.value = RecordingInfo(setup.getRoom().recordingCreatedBy, false, RecordingStatus.Stopped)
        room.value = setup.getRoom()
        inSession.value = true
        val configuration = MeetingSessionConfiguration(info.chimeMeetingId, info.attendeeInfo.attendeeId, info.attendeeInfo.externalUserId,
            info.attendeeInfo.joinToken)
        audioVideo = DefaultMeetingSession(configuration, AndroidUtil.getContext()).audioVideo.also {
            // Observers are registered before start() so that the first attendee and audio events
            // are not missed.
            it.addAudioVideoObserver(this)
            it.addRealtimeObserver(this)
            it.addActiveSpeakerObserver(this)
            // Chat from other attendees arrives as the JSON that sendChatMessage writes; fromData
            // parses it, and the message is stored with true, while the sender's own copy is
            // stored with false.
            it.addRealtimeDataMessageObserver(CHAT_TOPIC) { message -> chatStorage.add(fromData(message.data), true) }
            it.start()
        }
        refreshRecordingStatus()
    }

    fun attachListener(listener: Listener) {
        this.listener = listener
    }

    fun detachListener() {
        listener = null
    }

    /** The screen is gone: nothing is told to it any more. */
    fun release() {
        listener = null
    }

    /** Leaves the meeting's media session. */
    fun stopMeeting() {
        audioVideo?.stop()
        audioVideo = null
        setup = null
        attendees.clear()
        tiles.clear()
        inSession.value = false
        videoEnabled.value = false
    }

    /** Joins the media again after it was lost. */
    fun startMeeting() {
        // started is set by onAudioSessionStarted and cleared by stop or drop, so a session that
        // is still running is not started twice.
        if (!started) audioVideo?.start()
    }

    fun toggleMute() {
        val av = audioVideo ?: return
        // Tells muteChanged that the coming mute or unmute is this user's own, so
        // onMicMutedByModerator is not raised for it.
        ownMuteRequest = true
        if (micMuted.value == true) av.realtimeLocalUnmute() else av.realtimeLocalMute()
    }

    fun startVideo() {
        audioVideo?.startLocalVideo()
    }

    fun stopVideo() {
        ownVideoStop = true
        audioVideo?.stopLocalVideo()
    }

    fun toggleVoiceFocus() {
        val enabled = voiceFocus.value != true
        // The LiveData flips only when the SDK accepts the change; with no session it stays as it
        // was.
        if (audioVideo?.realtimeSetVoiceFocusEnabled(enabled) == true) voiceFocus.value = enabled
    }

    /** With two devices or fewer: the one not in use. */
    fun switchAudioRoute() {
        val devices = getAudioDevices()
        // Takes the first listed device that is not the active one; with three or more devices
        // this is the first other one in list order, not a cycle.
        devices.firstOrNull { it != getSelectedAudio() }?.let { choose(it) }
    }

    fun selectAudioDevice(index: Int) {
        getAudioDevices().getOrNull(index)?.let { choose(it) }
    }

    private fun choose(device: MediaDevice) {
        audioVideo?.chooseAudioDevice(device)
        // Republishes the device list so that pickers redraw with the new selection.
        audioDeviceUpdate.value = getAudioDevices()
    }

    /** Starts a recording, or stops the running one. */
    fun toggleRecording() {
        val meetingId = getMeetingId()
        val current = recordingInfo.value
        // A running recording is stopped; once the backend confirms, it is shown as Stopped with
        // no creator, and if the stop fails it stays as it was.
        if (current != null && current.isActive()) {
            handler.stopRecordingAsync(meetingId) { status ->
                if (status.success) recordingInfo.value = RecordingInfo("", false, RecordingStatus.Stopped)
                else showError(status)
            }
            return
        }
        // Shown as Starting by this user straight away, before the backend answers.
        recordingInfo.value = RecordingInfo(ownUserId(), true, RecordingStatus.Starting)
        handler.beginRecording(meetingId) { status, recordingStatus, createdBy ->
            recordingInfo.value = RecordingInfo(createdBy, createdBy == ownUserId(), recordingStatus)
            // The backend's answer replaces the guess; while it still reports Starting, polling
            // follows until the state settles.
            if (!status.success) showError(status) else if (recordingStatus == RecordingStatus.Starting) refreshRecordingStatus()
        }
    }

    /** Reads the recording's status until it no longer starts. */
    private fun refreshRecordingStatus() {
        val meetingId = getMeetingId()
        scope.launch {
            // Passes a 2000 ms interval and a count of 5 to observeRecordingStatus, then takes the
            // first response that failed or is no longer Starting.
            val response = handler.observeRecordingStatus(meetingId, RECORDING_POLL_MS, RECORDING_POLLS)
                .first { !it.info.success || it.data.getStatus() != RecordingStatus.Starting }
            // Drops the answer when it failed or when another meeting started while polling, so a
            // stale status never overwrites the new meeting's.
            if (response.info.success && meetingId == getMeetingId()) {
                val createdBy = response.data.createdBy
                recordingInfo.value = RecordingInfo(createdBy, createdBy == ownUserId(), response.data.getStatus())
            }
        }
    }

    /** Whether this user may start a recording: the room's owner or a moderator. */
    fun restoreRecordingStatus(): Boolean = isModerator(room.value?.myRole)

    /** Sends a chat message: saved on the backend, then handed to the other attendees. */
    fun sendChatMessage(text: String, error: (StatusInfo) -> Unit) {
        // Does nothing, not even call error, while this user's own roster entry does not exist
        // yet.
        val self = getSelfAttendee() ?: return
        val meetingId = getMeetingId()
        handler.saveMessage(meetingId, text) { id, status ->
            if (!status.success) return@saveMessage error(status)
            // The message is stored and broadcast only after the backend saved it, under the id
            // the backend returned.
            val message = ChimeChatMessage(id, self.externalId, self.name, text, Timestamp(System.currentTimeMillis()))
            chatStorage.add(message, false)
            // The keys id, sender, name, content and at must match what fromData reads on the
            // receiving side.
            audioVideo?.realtimeSendDataMessage(CHAT_TOPIC, JSONObject().put("id", id).put("sender", message.senderAccountId)
                .put("name", message.displayName).put("content", text).put("at", message.createdAt.value).toString())
        }
    }

    /**
     * A missing key or a malformed body throws from JSONObject, inside the data-message callback.
     */
    private fun fromData(data: String) = JSONObject(data).let {
        ChimeChatMessage(it.getString("id"), it.getString("sender"), it.getString("name"), it.getString("content"), Timestamp(it.getLong("at")))
    }

    /** A speaker becomes the focus of the speaker layout; the one before is kept as the previous. */
    fun setActiveSpeaker(attendeeId: String, speaking: Boolean) {
        attendees[attendeeId]?.speaking = speaking
        val current = activeSpeaker.value?.getSpeakerId()
        // For example, with A in focus and B starting to speak, the focus becomes (B, A); A
        // stopping leaves the focus as it is, and so does a repeat from the current speaker.
        if (speaking && attendeeId != current) activeSpeaker.value = AudioFocusInfo(attendeeId, current)
    }

    /** Pins the attendee to the speaker layout, or unpins the pinned one. */
    fun pinAttendee(id: String) {
        val attendee = attendees[id] ?: return
        // At most one attendee stays pinned: everyone is unpinned, and the target is pinned again
        // only if it was not pinned before, so pinning the pinned one toggles it off.
        val before = attendees.values.filter { it.pinned }.map { it.id }.toSet()
        attendees.values.forEach { it.pinned = false }
        attendee.pinned = id !in before
        // Reports the old pin and the target, so both tiles redraw; for example, with A pinned,
        // pinning B reports {A, B}.
        attendeeUpdate.value = AttendeesUpdateInfo(UpdateType.ATTENDEE, pinned = before + id)
    }

    fun showOptions(id: String, shown: Boolean) {
        val attendee = attendees[id] ?: return
        attendee.optionsShown = shown
        attendeeUpdate.value = AttendeesUpdateInfo(UpdateType.ATTENDEE, changed = setOf(id))
    }

    /** A new state of the room: a change of this user's moderator role is told to the screen. */
    fun updateRoom(room: ChimeMeetingRoom) {
        val before = this.room.value?.myRole
        this.room.value = room
        // Fires only when the moderator standing changes between two known rooms; the first room
        // after startSession is already set, so only later changes count.
        if (before != null && isModerator(before) != isModerator(room.myRole)) {
            listener?.onRoleAssigned(room.myRole)
            listener?.onRoleUpdated(room.myRole, room.lockedMeetingSession)
            listener?.onScreenRoleChanged(room.myRole, room.lockedScreenSharingSession)
        }
    }

    private fun isModerator(role: UserRole?) = role == UserRole.OWNER || role == UserRole.MODERATOR

    /**
     * Empty when no meeting is set up, and then it matches no recording creator other than an
     * empty one.
     */
    private fun ownUserId() = setup?.joinInfo?.attendeeInfo?.externalUserId ?: ""

    private fun showError(status: StatusInfo) = ChimeUtils.showError(status)

    override fun onAudioSessionStarted(reconnecting: Boolean) {
        started = true
        // The join-muted request is applied once, on the first audio start, and marked as this
        // user's own so no moderator notice is raised.
        if (joinMuted) {
            joinMuted = false
            ownMuteRequest = true
            audioVideo?.realtimeLocalMute()
        }
    }

    override fun onAudioSessionStopped(sessionStatus: MeetingSessionStatusCode) {
        val wasStarted = started
        started = false
        val type = when (sessionStatus) {
            // A normal stop raises no session-end event.
            MeetingSessionStatusCode.OK -> return
            MeetingSessionStatusCode.AudioCallEnded -> ChimeUtils.SESSION_ENDED
            MeetingSessionStatusCode.AudioServerHungup -> ChimeUtils.SESSION_REMOVED
            // A rejected join before the audio ever started is a start error, and with no listener
            // the meeting is simply stopped; after a successful start it counts as an ended
            // session.
            MeetingSessionStatusCode.AudioAuthenticationRejected -> if (!wasStarted) {
                listener?.onStartError() ?: stopMeeting()
                return
            } else ChimeUtils.SESSION_ENDED
        }
        // The status ordinal travels on as terminationStatus; with no screen attached, ChimeUtils
        // handles the end and the session is torn down here.
        listener?.onSessionEnded(type, "", false, sessionStatus.ordinal) ?: run {
            ChimeUtils.handleSessionEnded(type, "", false, sessionStatus.ordinal)
            stopMeeting()
        }
    }

    override fun onAudioSessionDropped() {
        // Cleared so that startMeeting may start the media again.
        started = false
        listener?.onAudioSessionDropped()
    }

    override fun onVideoTileAdded(tileState: VideoTileState) = videoChanged(tileState, true)

    override fun onVideoTileRemoved(tileState: VideoTileState) = videoChanged(tileState, false)

    private fun videoChanged(tile: VideoTileState, on: Boolean) {
        // The tile is stored or removed even for an attendee not yet in the roster; the rest of
        // the update needs the roster entry.
        if (on) tiles[tile.attendeeId] = tile else tiles.remove(tile.attendeeId)
        val attendee = attendees[tile.attendeeId] ?: return
        attendee.videoOn = on
        if (attendee.local) {
            // The local camera went off without stopVideo having been called, so it is reported as
            // done by a moderator.
            if (!on && !ownVideoStop) listener?.onCameraDisabledByModerator()
            ownVideoStop = false
            videoEnabled.value = on
        }
        videoStateUpdate.value = AttendeesUpdateInfo(UpdateType.VIDEO_STATE, changed = setOf(tile.attendeeId))
    }

    override fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>) {
        // Ignored while no meeting is set up, because this user's own attendee id is needed to
        // mark the local entry.
        val selfId = setup?.joinInfo?.attendeeInfo?.attendeeId ?: return
        val known = setup?.attendees.orEmpty().associateBy { it.attendeeId }
        // Ids already in the roster are skipped, so repeated join events create no duplicates;
        // names come from the attendees known at joining, falling back to the external user id.
        val added = attendeeInfo.filter { it.attendeeId !in attendees }.map { info ->
            RosterAttendee(info.attendeeId, info.externalUserId, known[info.attendeeId]?.displayName ?: info.externalUserId, info.attendeeId == selfId)
                .also { attendees[it.id] = it }
        }
        if (added.isEmpty()) return
        attendeeUpdate.value = AttendeesUpdateInfo(UpdateType.ATTENDEE, added = added.map { it.id }.toSet())
        // Attendees not known at joining still carry their external id as their name until
        // loadNames replaces it.
        val unnamed = added.filter { it.id !in known }.map { it.id }
        if (unnamed.isNotEmpty()) loadNames(unnamed)
    }

    /** Attendees who joined after this user get their names from the backend. */
    private fun loadNames(ids: List<String>) {
        val chimeMeetingId = setup?.joinInfo?.chimeMeetingId ?: return
        scope.launch {
            val response = handler.awaitAttendees(chimeMeetingId, ids)
            // Names for ids that left in the meantime are dropped, because only entries still in
            // the roster are updated.
            response.data.forEach { attendees[it.attendeeId]?.name = it.displayName }
            attendeeUpdate.value = AttendeesUpdateInfo(UpdateType.ATTENDEE, changed = response.data.map { it.attendeeId }.toSet())
            listener?.onStateUpdated()
        }
    }

    override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
        // Only ids that were in the roster count as removed, and their video tiles go with them.
        val removed = attendeeInfo.mapNotNull { attendees.remove(it.attendeeId)?.id }.toSet()
        removed.forEach { tiles.remove(it) }
        if (removed.isEmpty()) return
        val focus = activeSpeaker.value
        if (focus != null && (focus.getSpeakerId() in removed || focus.getPreviousSpeakerId() in removed)) {
            // For example, with focus (A, B): if A leaves the focus becomes (null, null), and if B
            // leaves it becomes (A, null).
            activeSpeaker.value = AudioFocusInfo(focus.getSpeakerId()?.takeIf { it !in removed }, null)
        }
        attendeeUpdate.value = AttendeesUpdateInfo(UpdateType.ATTENDEE, removed = removed)
    }

    override fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>) = muteChanged(attendeeInfo, true)

    override fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>) = muteChanged(attendeeInfo, false)

    private fun muteChanged(attendeeInfo: Array<AttendeeInfo>, muted: Boolean) {
        // Unknown ids are ignored; only roster entries get the new mute flag.
        val changed = attendeeInfo.mapNotNull { attendees[it.attendeeId] }.onEach { it.muted = muted }
        changed.firstOrNull { it.local }?.let {
            // A local mute that this user did not ask for is reported as done by a moderator, and
            // the own-request flag is used up by any local mute change.
            if (muted && !ownMuteRequest) listener?.onMicMutedByModerator()
            ownMuteRequest = false
            micMuted.value = muted
        }
        if (changed.isNotEmpty()) attendeeUpdate.value = AttendeesUpdateInfo(UpdateType.ATTENDEE, changed = changed.map { it.id }.toSet())
    }

    override fun onActiveSpeakerDetected(attendeeInfo: Array<AttendeeInfo>) {
        val speaking = attendeeInfo.map { it.attendeeId }.toSet()
        // Only attendees whose speaking flag differs from the new speaker set are reported; an
        // attached listener receives the change instead of setActiveSpeaker.
        attendees.values.filter { it.speaking != (it.id in speaking) }.forEach {
            listener?.onAttendeeAudioChanged(it.id, it.id in speaking) ?: setActiveSpeaker(it.id, it.id in speaking)
        }
    }

    companion object {
        private const val CHAT_TOPIC = "chat"
        private const val RECORDING_POLL_MS = 2000L
        private const val RECORDING_POLLS = 5
        /**
         * Created on first getInstance and kept for the life of the process, so every screen
         * shares the same state.
         */
        private val controller by lazy { MeetingController() }

        @JvmStatic
        fun getInstance(): MeetingController = controller
    }
}
