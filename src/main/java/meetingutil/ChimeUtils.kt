/*
 * Builds the meeting screen's user-facing texts and toasts: the notice when a session ends, a
 * failed request's error, an audio device's label, and the room invitation shared through the
 * system chooser. Each text comes from the server's fields when they are filled, and from string
 * resources otherwise.
 */
package meetingutil

import android.app.Activity
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.util.ToastUtil
import uiutil.ShareUtils

/** Texts of the meeting screen. */
object ChimeUtils {
    /**
     * Only SESSION_REMOVED selects the removed text. Any other type, including SESSION_ENDED, gets
     * the ended text.
     */
    const val SESSION_ENDED = "ended"
    const val SESSION_REMOVED = "removed"
    private val log = Log(ChimeUtils::class.java)

    /** Tells the user why the meeting left them: the server's message, else what the type says. */
    @JvmStatic
    fun handleSessionEnded(type: String, message: String, joinRequired: Boolean, terminationStatus: Int) {
        log.info("Session ended: %s (%d), join required: %s", type, terminationStatus, joinRequired)
        // An empty server message falls back to a resource string. joinRequired and
        // terminationStatus only reach the log.
        ToastUtil.showToastText(message.ifEmpty {
            AndroidUtil.getResources().getString(if (type == SESSION_REMOVED) R.string.chime_meeting_removed else R.string.chime_meeting_ended)
        })
    }

    /**
     * A null device gives an empty name.
     */
    @JvmStatic
    fun getAudioDeviceName(device: MediaDevice?): String = device?.label ?: ""

    /** A failed request's message, else the generic error. */
    @JvmStatic
    fun showError(status: StatusInfo) = if (status.message.isNotEmpty()) ToastUtil.showToastText(status.message)
        else ToastUtil.showToast(R.string.chime_meeting_request_error)

    /** The room's invitation: name, link, id, password and dial-in numbers. */
    @JvmStatic
    fun getShareText(room: ChimeMeetingRoom): String {
        val res = AndroidUtil.getResources()
        // The name, link and id lines are always present, even when empty. Password, dial-in
        // numbers and PIN are added only when set, and a PIN of 0 counts as none. For example, a
        // password, two numbers and PIN 0 give six lines.
        val lines = mutableListOf(room.name, room.invitationLink, res.getString(R.string.chime_meeting_share_id, room.id))
        if (room.password.isNotEmpty()) lines += res.getString(R.string.chime_meeting_share_password, room.password)
        // trim drops the leading space when a number has no description.
        room.pstnPhoneNumbers.forEach { lines += "${it.description} ${it.phoneNumber}".trim() }
        if (room.pstnPin != 0L) lines += res.getString(R.string.chime_meeting_share_pin, room.pstnPin)
        return lines.joinToString("\n")
    }

    /** Shares the room's invitation through the system chooser. */
    @JvmStatic
    fun shareMeetingRoom(activity: Activity, room: ChimeMeetingRoom) {
        ShareUtils.share(
            activity,
            ShareUtils.ShareInfo.Builder()
                .setText(getShareText(room))
                .setChooserTitle(activity.getString(R.string.share))
                .setType("text/plain")
                .setSubject(activity.getString(R.string.chime_meeting_share_meeting_room_info))
                .build()
        )
    }
}
