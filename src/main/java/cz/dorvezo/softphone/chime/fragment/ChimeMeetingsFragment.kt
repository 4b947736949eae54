package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

class ChimeMeetingsFragment : Fragment(R.layout.chime_meetings_fragment) {
    fun addRoom(room: ChimeMeetingRoom) {}

    fun updateRoom(room: ChimeMeetingRoom) {}

    fun removeRoom(roomId: Long) {}
}
