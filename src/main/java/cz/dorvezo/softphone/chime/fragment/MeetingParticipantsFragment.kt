/*
 * Takes a snapshot of the attendees when the dialog is built and shows one line per attendee,
 * without refreshing while the dialog is open. The title carries the attendee count, and the rows
 * do nothing when tapped.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import uiutil.DialogUtils

/** The meeting's attendees, each with its state. */
class MeetingParticipantsFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val attendees = MeetingController.getInstance().getAttendees()
        val rows = attendees.map {
            // The local attendee's name is wrapped in the "you" string, and others show their
            // plain name.
            val name = if (it.local) getString(R.string.chime_meeting_you, it.name) else it.name
            val state = getString(if (it.muted) R.string.chime_meeting_state_muted else R.string.chime_meeting_state_mic_on)
            // Each line reads name · mic state, and "· video" is added only when video is on.
            if (it.videoOn) "$name · $state · ${getString(R.string.chime_meeting_state_video)}" else "$name · $state"
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.chime_meeting_participants_title, attendees.size))
            .setItems(rows.toTypedArray(), null)
            .setPositiveButton(R.string.chime_meeting_close, null)
            .create().also { DialogUtils.applyStyle(it) }
    }
}
