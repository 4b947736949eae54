package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

class ChimeHomeFragment : Fragment(R.layout.chime_home_fragment) {
    /** Called once a meeting started from this tab opened. */
    fun onMeetingStarted() {}
}
