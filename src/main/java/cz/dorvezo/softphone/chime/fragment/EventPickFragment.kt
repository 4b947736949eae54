/*
 * Shows the calendar events in inEvents and outEvents as rows and passes clicks on its three
 * buttons to the hosting activity. The host sets both lists before the view is created, because
 * onViewCreated reads them only once. picked can be set at any time: while a view exists, the
 * setter shows the add and create buttons at once and swaps the heading.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

/**
 * Scheduling page: the calendar events in and around the slot, and the pick of the meeting's event
 * in the calendar; once it is picked, add it to the calendar or create it there.
 */
class EventPickFragment : Fragment(R.layout.meeting_schedule_events) {
    interface Listener {
        fun onScheduleMeeting()
        fun onAddToCalendar()
        fun onRetryEventLookup()
    }

    /**
     * Read only in onViewCreated, so assigning it after the view exists does not redraw the list.
     */
    var inEvents: List<ChimeCalendarEvent> = emptyList()
    var outEvents: List<ChimeCalendarEvent> = emptyList()
    /**
     * Without a view the setter only stores the value, and onViewCreated applies it through
     * showPicked.
     */
    var picked = false
        set(value) {
            field = value
            view?.let { showPicked(it) }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each event becomes a (title, detail) pair. A null title uses the untitled string, and
        // detail is a string resource filled with the formatted start and end times.
        fun rows(events: List<ChimeCalendarEvent>, detail: Int) = events.map {
            (it.title ?: getString(R.string.meeting_schedule_event_untitled)) to
                getString(detail, formatSlot(it.eventStartDate.time, it.eventEndDate.time))
        }
        // In-slot rows come before the surrounding ones, and the row click callback does nothing.
        ChimeRowsAdapter(view.findViewById(R.id.meeting_schedule_events), {})
            .show(rows(inEvents, R.string.meeting_schedule_event_in) + rows(outEvents, R.string.meeting_schedule_event_around), false)
        // The cast throws if the hosting activity does not implement Listener.
        val listener = requireActivity() as Listener
        view.findViewById<View>(R.id.meeting_schedule_pick).setOnClickListener { listener.onRetryEventLookup() }
        view.findViewById<View>(R.id.meeting_schedule_add).setOnClickListener { listener.onAddToCalendar() }
        view.findViewById<View>(R.id.meeting_schedule_create).setOnClickListener { listener.onScheduleMeeting() }
        showPicked(view)
    }

    private fun showPicked(view: View) {
        val visibility = if (picked) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.meeting_schedule_add).visibility = visibility
        view.findViewById<View>(R.id.meeting_schedule_create).visibility = visibility
        // The heading changes only when picked is true, so setting picked back to false hides the
        // buttons but keeps the picked heading.
        if (picked) view.findViewById<TextView>(R.id.meeting_schedule_events_heading).setText(R.string.meeting_schedule_picked)
    }
}
