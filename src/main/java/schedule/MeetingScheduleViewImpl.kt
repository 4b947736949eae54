/*
 * Hosts the scheduling flow in one container whose page is swapped by fragment replacement:
 * details first, then confirmation once the data is valid, then the event pick. The title follows
 * the chosen room and the progress view follows setLoading. The done button appears once an event
 * is picked. Close and done clicks reach every registered listener in registration order.
 */
package schedule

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
import cz.dorvezo.util.ToastUtil

class MeetingScheduleViewImpl(
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    container: ViewGroup?,
    private val fragmentManager: FragmentManager
) : MeetingScheduleView {
    private val root: View = inflater.inflate(R.layout.meeting_schedule_activity, container, false)
    private val title: TextView = root.findViewById(R.id.meeting_schedule_title)
    private val progress: View = root.findViewById(R.id.meeting_schedule_progress)
    private val done: View = root.findViewById(R.id.meeting_schedule_done)
    /**
     * Keeps registration order and ignores a listener added twice.
     */
    private val listeners = LinkedHashSet<MeetingScheduleView.Listener>()

    init {
        root.findViewById<View>(R.id.meeting_schedule_close).setOnClickListener { listeners.forEach { it.onCloseRequested() } }
        done.setOnClickListener { listeners.forEach { it.onDismissRequested() } }
    }

    private fun show(page: Fragment) {
        // commit runs later, so findFragmentById may not see a page just shown until the
        // transaction executes.
        fragmentManager.beginTransaction().replace(R.id.meeting_schedule_page, page).commit()
    }

    override fun registerListener(listener: MeetingScheduleView.Listener) {
        listeners.add(listener)
    }

    override fun getRootView(): View = root

    private fun showRoom(data: MeetingData) {
        // With no room chosen, the generic scheduling title is shown.
        title.text = data.room?.name ?: root.context.getString(R.string.meeting_schedule_title)
    }

    /** Shows the details page from the data chosen so far. */
    override fun showMeetingData(data: MeetingData) {
        showRoom(data)
        show(DetailsFragment().startFrom(data))
    }

    /** With the details complete, moves on to the confirmation page. */
    override fun updateDetails(data: MeetingData) {
        showRoom(data)
        // Invalid data stays on the current page and only shows a toast.
        if (data.isValid) show(ConfirmFragment().also { it.data = data }) else ToastUtil.showToast(R.string.meeting_schedule_incomplete)
    }

    override fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun showEvents(inEvents: List<ChimeCalendarEvent>, outEvents: List<ChimeCalendarEvent>) =
        show(EventPickFragment().also { it.inEvents = inEvents; it.outEvents = outEvents })

    override fun showSelectedEvent() {
        // Reuses the event page already in the container. Otherwise it creates a new one and shows
        // it before flagging it as picked.
        val page = fragmentManager.findFragmentById(R.id.meeting_schedule_page) as? EventPickFragment ?: EventPickFragment().also { show(it) }
        page.picked = true
        done.visibility = View.VISIBLE
    }
}
