/*
 * Declares the result callbacks for meeting, account, chat, attendee, join-attempt, recording,
 * PSTN PIN and download operations, each marked with the JNI annotation. Every method has an empty
 * default body, so an implementer overrides only the results it needs and the rest are ignored.
 * All callbacks except onDownloadProgress report their outcome through a StatusInfo, usually
 * alongside the data produced. List results carry either a PageInfo or, for chat messages, a
 * pageStart string to continue from.
 */
package cz.dorvezo.softphone.chime.handler.callback

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo

interface MeetingHandlerCallback {
    @JNI
    fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onDeleteMeeting(info: StatusInfo) {}

    @JNI
    fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onGetMeetings(meetingRooms: Array<ChimeMeetingRoom>, pageInfo: PageInfo, info: StatusInfo) {}

    @JNI
    fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}

    @JNI
    fun onUpdateAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}

    @JNI
    fun onJoinMeeting(
        meetingInfo: ChimeJoinMeetingInfo,
        meetingRoom: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>,
        statusInfo: StatusInfo
    ) {}

    @JNI
    fun onMessageSaveResult(messageId: String, info: StatusInfo) {}

    /**
     * Unlike the other list results, chat messages are paged by a string pageStart rather than a
     * PageInfo.
     */
    @JNI
    fun onGetMessages(messages: Array<ChimeChatMessage>, pageStart: String, info: StatusInfo) {}

    @JNI
    fun onGetAttendees(
        attendees: Array<ChimeMeetingAttendee>,
        info: StatusInfo) {}

    @JNI
    fun onGetJoinAttempts(joinAttempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) {}

    @JNI
    fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * StatusInfo comes first here, ahead of the recording status and creator, which is the reverse
     * of the argument order in the other callbacks.
     */
    @JNI
    fun onStartRecording(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {}

    @JNI
    fun onStopRecording(info: StatusInfo) {}

    @JNI
    fun onGetRecordingStatus(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {}

    @JNI
    fun onKickAttendee(info: StatusInfo) {}

    @JNI
    fun onAssignPstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * Reports raw byte counts with no StatusInfo; the outcome of the download is delivered
     * separately through onDownloadComplete.
     */
    @JNI
    fun onDownloadProgress(totalBytes: Long, downloadedBytes: Long) {}

    @JNI
    fun onDownloadComplete(info: StatusInfo) {}

    @JNI
    fun onTerminateMeeting(info: StatusInfo) {}

    @JNI
    fun onGetRecordings(recordings: Array<ChimeRecording>, pageInfo: PageInfo, info: StatusInfo) {}
}
