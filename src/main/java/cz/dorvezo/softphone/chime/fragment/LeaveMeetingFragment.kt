/*
 * Builds the leave dialog. Leave calls the host's onLeaveRequested and Cancel only closes the
 * dialog. An end-for-all button is added only when the current room gives this user the owner or
 * moderator role. The host activity must implement Listener, or the cast throws while the dialog
 * is built.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.role.UserRole
import uiutil.DialogUtils

/** Asks how to leave: just this user, or (for the room's owner or moderator) end the meeting for all. */
class LeaveMeetingFragment : DialogFragment() {
    interface Listener {
        fun onLeaveRequested()
        fun onEndMeetingForAll()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = requireActivity() as Listener
        // Null when no room is loaded, and a null role leaves out the end-for-all button.
        val role = MeetingController.getInstance().meetingRoom.value?.myRole
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_leave_title)
            .setPositiveButton(R.string.leave) { _, _ -> listener.onLeaveRequested() }
            .setNegativeButton(android.R.string.cancel, null)
        if (role == UserRole.OWNER || role == UserRole.MODERATOR) {
            builder.setNeutralButton(R.string.chime_meeting_end_for_all) { _, _ -> listener.onEndMeetingForAll() }
        }
        return builder.create().also { DialogUtils.applyStyle(it) }
    }
}
