package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

class ChimeMeetingSetupFragment : Fragment(R.layout.chime_meeting_setup_fragment) {
    fun updateRoom(room: ChimeMeetingRoom) {}
}
