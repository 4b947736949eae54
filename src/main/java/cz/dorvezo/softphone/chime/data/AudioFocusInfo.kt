package cz.dorvezo.softphone.chime.data

/** The attendee who speaks now and the one who spoke before (ids, null when none). */
class AudioFocusInfo(private val speakerId: String?, private val previousSpeakerId: String?) {
    fun getSpeakerId(): String? = speakerId

    fun getPreviousSpeakerId(): String? = previousSpeakerId
}
