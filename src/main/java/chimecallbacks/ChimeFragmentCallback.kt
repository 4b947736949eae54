/*
 * Declares the requests that the meetings screens pass up to their host fragment. These cover
 * account and meeting edits (sent as a version plus a list of field changes), moderator and PSTN
 * PIN changes, deletion, creation, setup, scheduling, sharing, joining and starting a meeting, and
 * showing progress.
 */
package chimecallbacks

import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange

/**
 * What the meetings part's tabs and overlays ask of the fragment that hosts them.
 */
interface ChimeFragmentCallback {
    fun onAccountUpdateRequest(accountId: String, version: Long, fieldChanges: List<FieldChange>)
    fun onAddModeratorRequest(roomId: Long, cloudUsername: String)
    fun onAssignPstnPinRequest(roomId: Long)
    fun onDeletePstnPinRequest(roomId: Long)
    fun onDeleteMeetingRequest(roomId: Long)
    /**
     * The same field-change list as account updates, with a flag for joining once the update is
     * done.
     */
    fun onMeetingUpdateRequest(roomId: Long, version: Long, fieldChanges: List<FieldChange>, joinAfterUpdate: Boolean)
    fun onMeetingCreated(room: ChimeMeetingRoom)
    fun onMeetingSetup(room: ChimeMeetingRoom)
    fun onMeetingSchedule(room: ChimeMeetingRoom?)
    fun onShareMeetingClicked(room: ChimeMeetingRoom)
    fun onJoinMeeting(meetingId: Long)
    fun onShowProgressDialog(visible: Boolean)
    fun onCancelClicked(): Boolean
    fun moderatorPresenceRequired(roomId: Long, mute: Boolean)
    fun shouldJoinAsMuted(): Boolean
    fun startMeeting(info: ChimeJoinMeetingInfo, room: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>)
}
