package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

class ChimeAccountInitFragment : Fragment(R.layout.chime_account_init_fragment)
