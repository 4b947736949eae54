package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/**
 * A structure holding information about a logged in Chime account.
 */
class ChimeAccount @JNI constructor (
    val id: AccountId,
    val personalMeetingId: MeetingId,
    val displayName: String,
    private val email: String,
    val cloudUsername: String,
    val joinAsMuted: Boolean,
    val version: Long
) {
    /**
     * An empty companion lets extension functions be declared on ChimeAccount.Companion.
     */
    companion object
}
