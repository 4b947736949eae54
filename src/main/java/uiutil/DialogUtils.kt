/*
 * Tints a dialog's positive and negative buttons with the meeting accent once the dialog is shown,
 * when the buttons exist. Setting this show listener replaces any set earlier.
 */
package uiutil

import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R

/** The meeting screen's look for its dialogs. */
object DialogUtils {
    @JvmStatic
    fun applyStyle(dialog: AlertDialog) {
        dialog.setOnShowListener {
            val color = AndroidUtil.getColor(R.color.chime_meeting_accent_color)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(color)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(color)
        }
    }
}
