package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

class ChimeHistoryFragment : Fragment(R.layout.chime_history_fragment)
