package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

/** The overlay shown while a room waits for its moderator. */
class ChimeModeratorWaitingFragment(private val roomId: Long = 0) : Fragment(R.layout.chime_moderator_waiting_fragment) {
    fun refresh() {}

    fun shouldJoinAsMuted(): Boolean = arguments?.getBoolean("extra_join_as_muted") ?: false
}
