package meetingutil

/** How the meeting screen lays out the attendees. */
enum class MeetingViewType { GALLERY_VIEW, SPEAKER_VIEW }
