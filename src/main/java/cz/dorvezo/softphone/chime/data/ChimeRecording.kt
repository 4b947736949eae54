/*
 * Holds one meeting recording's details as built by native code, with creation, expiry and end
 * timestamps.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

class ChimeRecording @JNI constructor(
    val meetingId: Long,
    val meetingName: String,
    val fileName: String,
    val state: RecordingState,
    val createdAt: Timestamp,
    val expiresAt: Timestamp,
    private val endedAt: Timestamp,
    val url: String
)
