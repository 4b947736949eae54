package cz.dorvezo.softphone.chime.fragment

import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R

/** Scheduling page: the calendar events around the slot (J10 fills it in). */
class EventPickFragment : Fragment(R.layout.meeting_schedule_page) {
    interface Listener {
        fun onScheduleMeeting()
        fun onAddToCalendar()
        fun onRetryEventLookup()
    }
}
