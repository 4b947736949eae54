// Stands in for the Chime SDK's audio-video facade and the meeting media service behind it: a
// session joins MediaServer's meeting, which reports the attendees present (the joining user and
// the attendees the meetings backend holds, which the backend stand-in hands over through
// MediaServer.setPresent), mute, video and active-speaker state and relays data messages between
// the sessions of a meeting. Callbacks reach the main looper. Called members only.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode

data class AttendeeInfo(val attendeeId: String, val externalUserId: String)

class VideoTileState(val tileId: Int, val attendeeId: String, val isContent: Boolean)

/**
 * This stub carries data as a String, where the SDK's DataMessage holds it as a ByteArray.
 */
class DataMessage(val timestampMs: Long, val topic: String, val data: String, val senderAttendeeId: String, val senderExternalUserId: String)

interface AudioVideoObserver {
    fun onAudioSessionStarted(reconnecting: Boolean)
    fun onAudioSessionStopped(sessionStatus: MeetingSessionStatusCode)
    fun onAudioSessionDropped()
    fun onVideoTileAdded(tileState: VideoTileState)
    fun onVideoTileRemoved(tileState: VideoTileState)
}

interface RealtimeObserver {
    fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>)
    fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>)
    fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>)
    fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>)
}

fun interface ActiveSpeakerObserver {
    fun onActiveSpeakerDetected(attendeeInfo: Array<AttendeeInfo>)
}

fun interface DataMessageObserver {
    fun onDataMessageReceived(dataMessage: DataMessage)
}

class AudioVideoFacade(private val configuration: MeetingSessionConfiguration, context: Context) {
    internal val self = AttendeeInfo(configuration.attendeeId, configuration.externalUserId)
    internal val meetingId get() = configuration.meetingId
    internal val audioVideoObservers = mutableListOf<AudioVideoObserver>()
    internal val realtimeObservers = mutableListOf<RealtimeObserver>()
    internal val speakerObservers = mutableListOf<ActiveSpeakerObserver>()
    internal val dataObservers = mutableMapOf<String, MutableList<DataMessageObserver>>()
    internal var muted = false
    private var videoTile: VideoTileState? = null
    private var voiceFocus = false
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var device: MediaDevice? = null

    fun addAudioVideoObserver(observer: AudioVideoObserver) { audioVideoObservers += observer }
    fun addRealtimeObserver(observer: RealtimeObserver) { realtimeObservers += observer }
    fun addActiveSpeakerObserver(observer: ActiveSpeakerObserver) { speakerObservers += observer }
    fun addRealtimeDataMessageObserver(topic: String, observer: DataMessageObserver) {
        dataObservers.getOrPut(topic) { mutableListOf() } += observer
    }

    /** Joins the meeting's media; a session without a join token is turned away. */
    fun start() {
        if (configuration.joinToken.isEmpty()) {
            MediaServer.post { audioVideoObservers.forEach { it.onAudioSessionStopped(MeetingSessionStatusCode.AudioAuthenticationRejected) } }
            return
        }
        chooseAudioDevice(listAudioDevices().first())
        MediaServer.connect(this)
    }

    fun stop() = MediaServer.disconnect(this, MeetingSessionStatusCode.OK)

    fun realtimeLocalMute(): Boolean = setMuted(true)

    fun realtimeLocalUnmute(): Boolean = setMuted(false)

    private fun setMuted(mute: Boolean): Boolean {
        if (!MediaServer.isConnected(this)) return false
        muted = mute
        MediaServer.broadcast(meetingId) { it.realtimeObservers.forEach { o -> if (mute) o.onAttendeesMuted(arrayOf(self)) else o.onAttendeesUnmuted(arrayOf(self)) } }
        MediaServer.reportSpeakers(meetingId)
        return true
    }

    fun startLocalVideo() {
        if (videoTile != null || !MediaServer.isConnected(this)) return
        val tile = VideoTileState(MediaServer.nextTileId(), self.attendeeId, false).also { videoTile = it }
        MediaServer.broadcast(meetingId) { it.audioVideoObservers.forEach { o -> o.onVideoTileAdded(tile) } }
    }

    fun stopLocalVideo() {
        val tile = videoTile ?: return
        videoTile = null
        MediaServer.broadcast(meetingId) { it.audioVideoObservers.forEach { o -> o.onVideoTileRemoved(tile) } }
    }

    /**
     * This stub only records the flag and returns whether the session is connected. The SDK
     * applies Voice Focus noise reduction to the local audio.
     */
    fun realtimeSetVoiceFocusEnabled(enabled: Boolean): Boolean {
        voiceFocus = enabled
        return MediaServer.isConnected(this)
    }

    fun realtimeSendDataMessage(topic: String, data: String) =
        MediaServer.relay(meetingId, DataMessage(System.currentTimeMillis(), topic, data, self.attendeeId, self.externalUserId), this)

    /** Connected Bluetooth and wired outputs first, then the phone's speaker and handset. */
    fun listAudioDevices(): List<MediaDevice> {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
            when (it.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> MediaDevice(it.productName.toString(), MediaDeviceType.AUDIO_BLUETOOTH)
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> MediaDevice("Wired headset", MediaDeviceType.AUDIO_WIRED_HEADSET)
                else -> null
            }
        }
        return (outputs + MediaDevice("Speaker", MediaDeviceType.AUDIO_BUILTIN_SPEAKER) + MediaDevice("Handset", MediaDeviceType.AUDIO_HANDSET)).distinct()
    }

    /**
     * This stub routes audio only through the speakerphone flag: choosing a Bluetooth or wired
     * device just turns the speaker off. The SDK routes audio to the chosen device.
     */
    fun chooseAudioDevice(mediaDevice: MediaDevice) {
        device = mediaDevice
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = mediaDevice.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER
    }

    fun getActiveAudioDevice(): MediaDevice? = device
}

/** The meeting media service: who is present in each meeting and the sessions joined to it. */
object MediaServer {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val present = HashMap<String, List<AttendeeInfo>>()
    private val sessions = HashMap<String, MutableList<AudioVideoFacade>>()
    private var tileIds = 0

    internal fun post(block: () -> Unit) = main.post(block)
    internal fun nextTileId() = ++tileIds
    internal fun isConnected(session: AudioVideoFacade) = sessions[session.meetingId]?.contains(session) == true

    private fun attendees(meetingId: String) = present[meetingId].orEmpty()

    internal fun connect(session: AudioVideoFacade) {
        sessions.getOrPut(session.meetingId) { mutableListOf() } += session
        post {
            session.audioVideoObservers.forEach { it.onAudioSessionStarted(false) }
            val here = (attendees(session.meetingId) + session.self).distinctBy { it.attendeeId }.toTypedArray()
            session.realtimeObservers.forEach { it.onAttendeesJoined(here) }
            reportSpeakers(session.meetingId)
        }
    }

    internal fun disconnect(session: AudioVideoFacade, status: MeetingSessionStatusCode) {
        if (sessions[session.meetingId]?.remove(session) != true) return
        post { session.audioVideoObservers.forEach { it.onAudioSessionStopped(status) } }
    }

    internal fun broadcast(meetingId: String, block: (AudioVideoFacade) -> Unit) =
        sessions[meetingId].orEmpty().toList().forEach { post { block(it) } }

    /** The unmuted attendees with a session speak. */
    internal fun reportSpeakers(meetingId: String) {
        val speakers = sessions[meetingId].orEmpty().filter { !it.muted }.map { it.self }.toTypedArray()
        broadcast(meetingId) { it.speakerObservers.forEach { o -> o.onActiveSpeakerDetected(speakers) } }
    }

    internal fun relay(meetingId: String, message: DataMessage, from: AudioVideoFacade?) =
        broadcast(meetingId) { if (it !== from) it.dataObservers[message.topic].orEmpty().forEach { o -> o.onDataMessageReceived(message) } }

    /** A data message from an attendee who has no session in this process. */
    @JvmStatic
    fun deliver(meetingId: String, message: DataMessage) = relay(meetingId, message, null)

    /**
     * The attendees the meetings backend holds for the meeting. Sessions hear who joined and left;
     * a session whose attendee is gone was removed, and an empty meeting has ended.
     */
    @JvmStatic
    fun setPresent(meetingId: String, attendees: List<AttendeeInfo>) {
        val before = attendees(meetingId)
        present[meetingId] = attendees
        for (session in sessions[meetingId].orEmpty().toList()) {
            when {
                attendees.isEmpty() -> disconnect(session, MeetingSessionStatusCode.AudioCallEnded)
                attendees.none { it.attendeeId == session.self.attendeeId } -> disconnect(session, MeetingSessionStatusCode.AudioServerHungup)
                else -> post {
                    val joined = attendees.filter { it !in before && it != session.self }.toTypedArray()
                    val left = before.filter { it !in attendees }.toTypedArray()
                    if (joined.isNotEmpty()) session.realtimeObservers.forEach { it.onAttendeesJoined(joined) }
                    if (left.isNotEmpty()) session.realtimeObservers.forEach { it.onAttendeesLeft(left) }
                }
            }
        }
    }

    @JvmStatic
    fun reset() {
        present.clear()
        sessions.clear()
    }
}
