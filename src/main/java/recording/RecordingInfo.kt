package recording

import cz.dorvezo.softphone.chime.data.RecordingStatus

/**
 * A meeting's recording as the meeting screen shows it: who started it, whether this user is the
 * one recording, and its status.
 */
class RecordingInfo(val createdBy: String, private val ownRecording: Boolean, private val recordingStatus: RecordingStatus) {
    fun getStatus(): RecordingStatus = recordingStatus

    fun isOwnRecording(): Boolean = ownRecording

    fun isActive(): Boolean = recordingStatus == RecordingStatus.Starting || recordingStatus == RecordingStatus.Running
}
