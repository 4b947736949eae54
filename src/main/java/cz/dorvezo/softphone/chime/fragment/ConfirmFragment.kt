/*
 * The last scheduling page. The host sets data before the view is created, and the page shows its
 * room and time slot and fills the title and description. Both buttons pass the activity, which
 * must implement Listener, a new MeetingData holding only the entered title and description.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import schedule.MeetingData

/** Scheduling page: the chosen room and time, a title and a description; schedule, or back to the time. */
class ConfirmFragment : Fragment(R.layout.meeting_schedule_confirm) {
    interface Listener {
        fun onTimeChanged(data: MeetingData)
        fun onScheduleMeetingConfirmed(data: MeetingData)
    }

    /**
     * Set by the host before the view is created. It is only read here.
     */
    var data = MeetingData()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = view.findViewById<EditText>(R.id.meeting_schedule_title_input)
        val description = view.findViewById<EditText>(R.id.meeting_schedule_description_input)
        val start = data.startDate
        val end = data.endDate
        // When either the start or the end is missing, no time is shown.
        val time = if (start != null && end != null) formatSlot(start.time, end.time) else ""
        view.findViewById<TextView>(R.id.meeting_schedule_summary).text = "${data.room?.name.orEmpty()}\n$time"
        title.setText(data.title)
        description.setText(data.description)
        // The object is fresh, so it carries no room or dates; the listener gets only the entered
        // texts.
        fun entered() = MeetingData().also {
            it.title = title.text.toString()
            it.description = description.text.toString()
        }
        // The cast throws if the activity does not implement Listener.
        val listener = requireActivity() as Listener
        view.findViewById<View>(R.id.meeting_schedule_change_time).setOnClickListener { listener.onTimeChanged(entered()) }
        view.findViewById<View>(R.id.meeting_schedule_confirm).setOnClickListener { listener.onScheduleMeetingConfirmed(entered()) }
    }
}

/** A time slot as the scheduling pages show it. */
internal fun Fragment.formatSlot(start: Long, end: Long): String =
    DateUtils.formatDateRange(context, start, end, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
