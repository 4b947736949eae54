// Stands in for the Chime SDK's meeting session (the meeting media engine, which no registry here
// serves): a session made from the join info, whose audioVideo joins the media server stand-in
// (audiovideo/MediaServer). Called members only.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade

/** What a session joins with: the meeting, this attendee and its join token. */
class MeetingSessionConfiguration(val meetingId: String, val attendeeId: String, val externalUserId: String, val joinToken: String)

enum class MeetingSessionStatusCode { OK, AudioCallEnded, AudioServerHungup, AudioAuthenticationRejected }

class DefaultMeetingSession(val configuration: MeetingSessionConfiguration, context: Context) {
    val audioVideo = AudioVideoFacade(configuration, context.applicationContext)
}
