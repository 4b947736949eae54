/*
 * The home tab: it loads the account and then the personal room, and lets the user start an
 * instant meeting or join by numeric id. It also lists upcoming calendar events sorted by start
 * and shows the stored calendar on each resume. Joins and created meetings are passed to the
 * parent fragment, which must implement ChimeFragmentCallback. Late results look views up through
 * text(), so they do nothing once the view is gone.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import chimecallbacks.ChimeFragmentCallback
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.mvxview.ChimeHomePresenter
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import kotlinx.coroutines.launch
import util.showMessage
import util.showMessageRes

/** The home tab: own account, personal room, instant meeting, join by id and upcoming calendar meetings. */
class ChimeHomeFragment : Fragment(R.layout.chime_home_fragment) {
    private lateinit var presenter: ChimeHomePresenter
    private var events: List<ChimeCalendarEvent> = emptyList()
    /**
     * An unchecked cast: using it throws when the parent fragment does not implement
     * ChimeFragmentCallback.
     */
    private val callback get() = parentFragment as ChimeFragmentCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The calendars must be set up before this fragment starts.
        presenter = ChimeHomePresenter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val meetingId = view.findViewById<ChimeEditText>(R.id.chime_home_meeting_id)
        meetingId.setInputType(InputType.TYPE_CLASS_NUMBER)
        // This list never pages (show gets false), so the next-page action is empty. A click joins
        // the meeting whose id comes from the event description, and events without one do
        // nothing.
        val adapter = ChimeRowsAdapter(view.findViewById(R.id.chime_home_events), {}) { position ->
            events.getOrNull(position)?.getIdFromDescription()?.let { callback.onJoinMeeting(it.toLong()) }
        }
        view.findViewById<View>(R.id.chime_home_instant_meeting).setOnClickListener {
            // Needs both a room and a successful status. The host first records the created room,
            // then joins it.
            presenter.startInstantMeeting { room, status ->
                if (room != null && status?.success == true) {
                    callback.onMeetingCreated(room)
                    callback.onJoinMeeting(room.id)
                }
            }
        }
        view.findViewById<View>(R.id.chime_home_join).setOnClickListener {
            // Blank or non-numeric input shows a message instead of joining.
            val id = meetingId.getText().trim().toLongOrNull() ?: return@setOnClickListener showMessageRes(R.string.chime_home_invalid_meeting_id)
            presenter.joinMeetingById(id) { room, status ->
                if (room != null && status?.success == true) callback.onJoinMeeting(room.id)
                else showMessage(status?.message.orEmpty().ifEmpty { getString(R.string.chime_unable_to_process) })
            }
        }
        presenter.getUpcomingEvents().observe(viewLifecycleOwner) { list ->
            events = list.sortedBy { it.eventStartDate }
            adapter.show(events.map {
                // The event's start to end range is shown as times.
                val time = DateUtils.formatDateRange(context, it.eventStartDate.time, it.eventEndDate.time, DateUtils.FORMAT_SHOW_TIME)
                it.title.orEmpty() to getString(R.string.chime_home_event_detail, time, it.getMeetingUrl())
            }, false)
        }
        // When the account set-up fragment reports success, the account and room are loaded again.
        // The listener lives only as long as this view.
        parentFragmentManager.setFragmentResultListener(ChimeAccountInitFragment.ACCOUNT_SET_UP, viewLifecycleOwner) { _, _ -> loadAccount() }
        loadAccount()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a calendar chosen in settings shows on return. It is tied to
        // the view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            val calendar = presenter.getStoredCalendar()
            text(R.id.chime_home_calendar)?.text =
                calendar?.let { getString(R.string.chime_home_calendar, it.name) } ?: getString(R.string.chime_home_no_calendar)
        }
    }

    /**
     * Returns null once the view is destroyed, so late callbacks write nothing.
     */
    private fun text(id: Int): TextView? = view?.findViewById(id)

    private fun loadAccount() {
        // The room is fetched only after the account loaded successfully. A failure at either step
        // leaves the views as they were.
        presenter.loadChimeAccount { account, status ->
            if (account == null || status?.success != true) return@loadChimeAccount
            text(R.id.chime_home_title)?.text = account.displayName
            text(R.id.chime_home_username)?.text = account.cloudUsername
            presenter.fetchMeetingRoom { room, info ->
                if (room == null || info?.success != true) return@fetchMeetingRoom
                text(R.id.chime_home_room_name)?.text = getString(R.string.chime_home_personal_room, room.name, room.id)
                text(R.id.chime_home_room_link)?.text = room.invitationLink
                // Tapping the personal room card joins that room.
                view?.findViewById<View>(R.id.chime_home_room)?.setOnClickListener { callback.onJoinMeeting(room.id) }
            }
        }
    }

    /** Called once a meeting started from this tab opened. */
    fun onMeetingStarted() {
        // Clears the join-by-id field.
        view?.findViewById<ChimeEditText>(R.id.chime_home_meeting_id)?.clearText()
    }
}
