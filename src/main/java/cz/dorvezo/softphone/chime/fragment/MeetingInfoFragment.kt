/*
 * Fills the info panel's rows from the meeting controller's room and fills them again on each room
 * change while the view lives. A row hides when its value is empty, and clicking it copies its
 * text to the clipboard and shows a toast. Share and close go to the host activity, which must
 * implement MeetingInfoListener.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.widget.ChimeInfoView
import cz.dorvezo.util.ToastUtil
import listeners.MeetingInfoListener

/** The meeting's info panel: name, id, password, link and PIN (each copied by its icon), share and close. */
class MeetingInfoFragment : Fragment(R.layout.meeting_info_fragment) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val listener = requireActivity() as MeetingInfoListener
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and the closure
        // does not touch a dead view.
        MeetingController.getInstance().meetingRoom.observe(viewLifecycleOwner) { room ->
            row(view, R.id.meeting_info_name, room.name)
            row(view, R.id.meeting_info_id, room.id.toString())
            row(view, R.id.meeting_info_password, room.password)
            row(view, R.id.meeting_info_link, room.invitationLink)
            // A PIN of 0 means there is none. It maps to an empty string, which hides the row.
            row(view, R.id.meeting_info_pin, if (room.pstnPin != 0L) room.pstnPin.toString() else "")
        }
        view.findViewById<View>(R.id.meeting_info_share).setOnClickListener { listener.shareMeetingRoom() }
        view.findViewById<View>(R.id.meeting_info_close).setOnClickListener { listener.onCancelClicked() }
    }

    /** A row shows only with a value. */
    private fun row(view: View, id: Int, text: String) {
        val row = view.findViewById<ChimeInfoView>(id)
        // Visibility is recomputed on every room update, so a row reappears once its value becomes
        // non-empty.
        row.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        row.setMainText(text)
        row.setCallback {
            // The callback's argument is used as both the clip label and the copied text.
            requireContext().getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(it, it))
            ToastUtil.showToast(R.string.chime_meeting_copied)
        }
    }
}
