package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import fe.MeetingData

/** Scheduling page: the room and the dates (J10 fills it in). */
class DetailsFragment : Fragment(R.layout.meeting_schedule_page) {
    interface Listener {
        fun onDetailsChanged(data: MeetingData)
    }
}
