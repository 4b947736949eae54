/*
 * Lists meeting rooms from the presenter's LiveData, with a personal room shown with its own
 * detail text. ChimeRowsAdapter asks for the next page when the last row shows. Clicking a row
 * opens that room's set-up through the parent ChimeFragmentCallback. The host keeps the list in
 * step by forwarding added, updated and removed rooms.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import chimecallbacks.ChimeFragmentCallback
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentPresenter
import cz.dorvezo.util.ToastUtil

/** The meetings tab: the personal room first, then the other rooms page by page; choosing one opens its set-up. */
class ChimeMeetingsFragment : Fragment(R.layout.chime_meetings_fragment), ChimeMeetingsFragmentPresenter.MeetingsListener {
    private val presenter = ChimeMeetingsFragmentPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The position is passed straight to getMeetingRoom, so it relies on the rows being in the
        // presenter's order.
        val adapter = ChimeRowsAdapter(view.findViewById(R.id.chime_meetings_list), presenter::loadNextPage) { position ->
            (parentFragment as? ChimeFragmentCallback)?.onMeetingSetup(presenter.getMeetingRoom(position))
        }
        presenter.getMeetings().observe(viewLifecycleOwner) { rooms ->
            adapter.show(rooms.map { it.name to getString(if (it.personal) R.string.chime_meetings_row_personal else R.string.chime_meetings_row_detail, it.id) },
                presenter.hasMorePages())
        }
        presenter.registerListener(this)
        presenter.loadMeetings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.unregisterListener(this)
    }

    override fun onError(message: String) = ToastUtil.showToastText(message)

    /**
     * Changes made elsewhere go to the presenter, and the observer above redraws the list.
     */
    fun addRoom(room: ChimeMeetingRoom) = presenter.addMeetingRoom(room)

    fun updateRoom(room: ChimeMeetingRoom) = presenter.updateMeetingRoom(room)

    fun removeRoom(roomId: Long) = presenter.removeMeetingRoom(roomId)
}
