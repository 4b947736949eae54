package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.DialogFragment

class ChimeConversationFragment : DialogFragment()
