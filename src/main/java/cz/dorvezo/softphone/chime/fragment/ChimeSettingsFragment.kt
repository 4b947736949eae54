package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

class ChimeSettingsFragment : Fragment(R.layout.chime_settings_fragment)
