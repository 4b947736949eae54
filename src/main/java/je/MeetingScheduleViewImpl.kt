package je

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.fragment.ConfirmFragment
import cz.dorvezo.softphone.chime.fragment.DetailsFragment
import cz.dorvezo.softphone.chime.fragment.EventPickFragment
import fe.MeetingData

class MeetingScheduleViewImpl(
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    container: ViewGroup?,
    private val fragmentManager: FragmentManager
) : MeetingScheduleView {
    private val root: View = inflater.inflate(R.layout.meeting_schedule_activity, container, false)
    private val title: TextView = root.findViewById(R.id.meeting_schedule_title)
    private val progress: View = root.findViewById(R.id.meeting_schedule_progress)
    private val listeners = LinkedHashSet<MeetingScheduleView.Listener>()

    init {
        root.findViewById<View>(R.id.meeting_schedule_close).setOnClickListener { listeners.forEach { it.onCloseRequested() } }
        if (savedInstanceState == null) show(DetailsFragment())
    }

    private fun show(page: Fragment) {
        fragmentManager.beginTransaction().replace(R.id.meeting_schedule_page, page).commit()
    }

    override fun registerListener(listener: MeetingScheduleView.Listener) {
        listeners.add(listener)
    }

    override fun getRootView(): View = root

    override fun showMeetingData(data: MeetingData) = updateDetails(data)

    override fun updateDetails(data: MeetingData) {
        title.text = data.room?.name ?: root.context.getString(R.string.meeting_schedule_title)
    }

    override fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun showEvents(inEvents: List<ChimeCalendarEvent>, outEvents: List<ChimeCalendarEvent>) = show(EventPickFragment())

    override fun showSelectedEvent() = show(ConfirmFragment())
}
