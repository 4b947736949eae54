package cz.dorvezo.softphone.chime.data

/** Identifiers as the native core passes them. */
typealias AccountId = String
typealias MeetingId = Long
typealias ChimeMeetingId = String
typealias AttendeeId = String
typealias UserId = String
typealias ChimeMessageId = String
typealias ChimeAttendeeExternalUserId = String
