package meetingutil

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

/** Helpers the meetings screens share. */
object ChimeUtils {
    /** The invitation text: the room's name and link, id, password, and dial-in numbers with the PIN. */
    @JvmStatic
    fun getShareText(room: ChimeMeetingRoom): String {
        val res = AndroidUtil.getResources()
        val lines = mutableListOf(res.getString(R.string.chime_share_text, room.name, room.invitationLink, room.id))
        if (room.password.isNotEmpty()) lines += res.getString(R.string.chime_share_password, room.password)
        room.pstnPhoneNumbers.forEach { lines += res.getString(R.string.chime_share_dial_in, it.phoneNumber, it.description) }
        if (room.pstnPin != 0L) lines += res.getString(R.string.chime_share_pin, room.pstnPin)
        return lines.joinToString("\n")
    }
}
