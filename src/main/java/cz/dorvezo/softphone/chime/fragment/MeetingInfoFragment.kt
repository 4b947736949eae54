package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment

class MeetingInfoFragment : Fragment()
