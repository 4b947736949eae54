/*
 * The scheduling page for the room and time. The first room page is requested in onCreate, and
 * later pages come through ChimeRowsAdapter. The rooms LiveData refills the list, with the chosen
 * room marked. Start and end are picked as a date followed by a time. Next hands this fragment's
 * own MeetingData to the activity's Listener.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentPresenter
import cz.dorvezo.util.ToastUtil
import schedule.MeetingData
import java.util.Calendar
import java.util.Date

/** Scheduling page: the room, chosen from the rooms page by page, and the start and end. */
class DetailsFragment : Fragment(R.layout.meeting_schedule_details), MeetingScheduleFragmentPresenter.ErrorListener {
    interface Listener {
        fun onDetailsChanged(data: MeetingData)
    }

    /**
     * One object is mutated by room clicks and pickers, and it is the same object handed on by
     * Next.
     */
    private val data = MeetingData()
    private val presenter = MeetingScheduleFragmentPresenter()
    private var rooms: List<ChimeMeetingRoom> = emptyList()
    private var adapter: ChimeRowsAdapter? = null
    private lateinit var start: Button
    private lateinit var end: Button

    /** Starts the page from the room and dates chosen so far. */
    fun startFrom(chosen: MeetingData) = apply {
        data.room = chosen.room
        data.startDate = chosen.startDate
        data.endDate = chosen.endDate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested before the view exists; the observer in onViewCreated shows the result.
        presenter.loadNextPage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        start = view.findViewById(R.id.meeting_schedule_start)
        end = view.findViewById(R.id.meeting_schedule_end)
        // The position indexes rooms, which is filled in the same order as the rows.
        adapter = ChimeRowsAdapter(view.findViewById(R.id.meeting_schedule_rooms), presenter::loadNextPage) {
            data.room = rooms[it]
            showRooms()
        }
        start.setOnClickListener { pickDate(data.startDate) { data.startDate = it } }
        // The end picker starts from the end, or from the start when no end is set.
        end.setOnClickListener { pickDate(data.endDate ?: data.startDate) { data.endDate = it } }
        view.findViewById<View>(R.id.meeting_schedule_next).setOnClickListener {
            (requireActivity() as Listener).onDetailsChanged(data)
        }
        presenter.registerListener(this)
        // The presenter tells its observers before it notes whether more pages follow.
        presenter.getRooms().observe(viewLifecycleOwner) { rooms -> view.post { this.rooms = rooms.toList(); showRooms() } }
        showDates()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.unregisterListener(this)
        adapter = null
    }

    override fun onError(message: String) = ToastUtil.showToastText(message)

    private fun showRooms() {
        val chosen = getString(R.string.meeting_schedule_room_chosen)
        // Matching is by id. The chosen room shows a "chosen" label instead of its invitation
        // link.
        adapter?.show(rooms.map { it.name to if (it.id == data.room?.id) chosen else it.invitationLink }, presenter.hasMorePages)
    }

    private fun showDates() {
        fun format(date: Date?) = date?.let { DateUtils.formatDateTime(context, it.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME) }
            ?: getString(R.string.meeting_schedule_date_unset)
        start.text = getString(R.string.meeting_schedule_start, format(data.startDate))
        end.text = getString(R.string.meeting_schedule_end, format(data.endDate))
    }

    /** Asks for a day, then a time of that day. */
    private fun pickDate(initial: Date?, picked: (Date) -> Unit) {
        // Starts at the initial date, or at the current time when there is none.
        val calendar = Calendar.getInstance().apply { initial?.let { time = it } }
        DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            TimePickerDialog(requireContext(), { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Seconds and milliseconds are zeroed, so picking 14:30 gives exactly
                // 14:30:00.000.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                picked(calendar.time)
                // Redraws both buttons after either date changes.
                showDates()
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}
