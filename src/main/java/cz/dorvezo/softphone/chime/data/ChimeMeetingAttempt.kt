package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

/**
 * Stores historical recent meetings attempts
 */
class ChimeMeetingAttempt @JNI constructor(
    val meetingId: MeetingId,
    val meetingName: String,
    val createdAt: Timestamp
)
