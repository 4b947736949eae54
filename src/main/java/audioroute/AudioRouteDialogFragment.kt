/*
 * Shows a single-choice dialog listing the meeting controller's audio devices by name, with the
 * selected device checked. When the user taps an item, its index goes to the hosting activity,
 * which must implement Listener, and the dialog dismisses itself.
 */
package audioroute

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import meetingutil.ChimeUtils
import uiutil.DialogUtils

/** Lets the user pick the meeting's audio device. */
class AudioRouteDialogFragment : DialogFragment() {
    interface Listener {
        fun onAudioRouteIndexChanged(index: Int)
    }

    /**
     * Replacing the controller only affects dialogs built after the change, because onCreateDialog
     * reads it once.
     */
    private var controller = MeetingController.getInstance()

    fun setController(controller: MeetingController) {
        this.controller = controller
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val devices = controller.getAudioDevices()
        val names = devices.map { ChimeUtils.getAudioDeviceName(it) }.toTypedArray()
        // indexOf gives -1 when the selected device is not in the list, so no item starts checked;
        // the index passed on refers to this device list.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_audio_route)
            .setSingleChoiceItems(names, devices.indexOf(controller.getSelectedAudio())) { dialog, which ->
                (requireActivity() as Listener).onAudioRouteIndexChanged(which)
                dialog.dismiss()
            }
            .create().also { DialogUtils.applyStyle(it) }
    }
}
