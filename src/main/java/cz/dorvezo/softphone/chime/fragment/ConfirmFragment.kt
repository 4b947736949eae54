package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import fe.MeetingData

/** Scheduling page: title and description, then confirm (J10 fills it in). */
class ConfirmFragment : Fragment(R.layout.meeting_schedule_page) {
    interface Listener {
        fun onTimeChanged(data: MeetingData)
        fun onScheduleMeetingConfirmed(data: MeetingData)
    }
}
