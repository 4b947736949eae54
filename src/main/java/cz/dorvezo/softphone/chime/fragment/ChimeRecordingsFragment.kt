package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

class ChimeRecordingsFragment : Fragment(R.layout.chime_recordings_fragment)
