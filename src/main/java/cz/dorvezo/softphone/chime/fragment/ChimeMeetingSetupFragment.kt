/*
 * The room set-up overlay. It shows the room from its arguments and passes saves, joins,
 * scheduling, deletion, PIN and moderator requests to the parent ChimeFragmentCallback. The host
 * sends back edited rooms through updateRoom, which redraws the overlay and finishes a join that
 * was waiting on a save. room and joinAfterUpdate are the state shared by the click actions, save
 * and updateRoom.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import chimecallbacks.ChimeFragmentCallback
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.widget.ChimeDualButton
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.softphone.chime.widget.ChimeInfoView

/**
 * The meeting set-up overlay (arguments MEETING_DATA_KEY and CLOUD_USER_NAME): shows a room and
 * hands its edits and actions to the hosting ChimeFragment.
 */
class ChimeMeetingSetupFragment : Fragment(R.layout.chime_meeting_setup_fragment) {
    /**
     * Kept in the fragment across view recreation and replaced by updateRoom. The arguments only
     * seed it.
     */
    private var room: ChimeMeetingRoom? = null
    /**
     * Set by save when Join also sent changes, and consumed by the next matching updateRoom.
     */
    private var joinAfterUpdate = false
    /**
     * A safe cast, so actions do nothing without a host that implements the callback.
     */
    private val callback get() = parentFragment as? ChimeFragmentCallback

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The arguments are used only when no room is held yet.
        room = room ?: arguments?.getParcelable("MEETING_DATA_KEY")
        // Without a room, no listeners are set and nothing is shown.
        val current = room ?: return
        // Each click uses the room held at click time, not current, so it acts on the latest
        // version after updateRoom.
        fun click(id: Int, action: (ChimeMeetingRoom) -> Unit) = view.findViewById<View>(id).setOnClickListener { room?.let(action) }
        click(R.id.chime_setup_close) { callback?.onCancelClicked() }
        click(R.id.chime_setup_save) { save(it, false) }
        // If save sent changes, joining waits for the updated room in updateRoom. Otherwise the
        // join happens right away.
        click(R.id.chime_setup_join) { if (!save(it, true)) join(it) }
        click(R.id.chime_setup_schedule) { callback?.onMeetingSchedule(it) }
        click(R.id.chime_setup_delete) { callback?.onDeleteMeetingRequest(it.id) }
        click(R.id.chime_setup_pin) {
            // A pstnPin of 0 means no PIN. For example, 0 asks for an assignment and 1234 asks for
            // removal.
            if (it.pstnPin != 0L) callback?.onDeletePstnPinRequest(it.id) else callback?.onAssignPstnPinRequest(it.id)
        }
        click(R.id.chime_setup_add_moderator) {
            val field = view.findViewById<ChimeEditText>(R.id.chime_setup_moderator)
            // Blank input is not sent, but the field is cleared either way.
            if (field.getText().isNotBlank()) callback?.onAddModeratorRequest(it.id, field.getText().trim())
            field.clearText()
        }
        view.findViewById<ChimeDualButton>(R.id.chime_setup_share).setListener(object : ChimeDualButton.ClickListener {
            override fun onFirstClick() = share()
            // Both halves of the dual button share the room.
            override fun onSecondClick() = share()
        })
        show(view, current)
    }

    private fun share() {
        room?.let { callback?.onShareMeetingClicked(it) }
    }

    /** Sends the edited fields; false when nothing changed. */
    private fun save(room: ChimeMeetingRoom, join: Boolean): Boolean {
        val view = view ?: return false
        // Compares the trimmed fields with the room. If only the password changed, the list holds
        // a single FieldChange("password").
        val changes = listOf(
            "name" to view.findViewById<ChimeEditText>(R.id.chime_setup_name).getText().trim(),
            "password" to view.findViewById<ChimeEditText>(R.id.chime_setup_password).getText().trim()
        ).filter { (key, value) -> value != if (key == "name") room.name else room.password }
            .map { (key, value) -> FieldChange(key, Json(value)) }
        if (changes.isEmpty()) return false
        joinAfterUpdate = join
        // The room's version travels with the changes.
        callback?.onMeetingUpdateRequest(room.id, room.version, changes, join)
        return true
    }

    /** Closes the overlay first, so a room that waits for its moderator can show the waiting overlay. */
    private fun join(room: ChimeMeetingRoom) {
        val callback = callback ?: return
        callback.onCancelClicked()
        callback.onJoinMeeting(room.id)
    }

    fun updateRoom(room: ChimeMeetingRoom) {
        // Updates for any other room are ignored.
        if (room.id != this.room?.id) return
        this.room = room
        view?.let { show(it, room) }
        // Cleared before joining, so one save leads to at most one join.
        if (joinAfterUpdate) {
            joinAfterUpdate = false
            join(room)
        }
    }

    private fun show(view: View, room: ChimeMeetingRoom) {
        // Matched against the moderators' cloudUsername to label the user's own entry.
        val me = arguments?.getString("CLOUD_USER_NAME")
        view.findViewById<TextView>(R.id.chime_meeting_setup_title).text = room.name
        view.findViewById<ChimeEditText>(R.id.chime_setup_name).setText(room.name)
        view.findViewById<ChimeEditText>(R.id.chime_setup_password).setText(room.password)
        view.findViewById<ChimeInfoView>(R.id.chime_setup_id).setMainText(room.id.toString())
        view.findViewById<ChimeInfoView>(R.id.chime_setup_link).setMainText(room.invitationLink)
        view.findViewById<ChimeInfoView>(R.id.chime_setup_numbers).setMainText(
            room.pstnPhoneNumbers.joinToString("\n") { "${it.phoneNumber} ${it.description}".trim() }.ifEmpty { getString(R.string.chime_setup_none) })
        view.findViewById<ChimeInfoView>(R.id.chime_setup_pin_info).setMainText(
            if (room.pstnPin != 0L) room.pstnPin.toString() else getString(R.string.chime_setup_none))
        view.findViewById<Button>(R.id.chime_setup_pin).setText(
            if (room.pstnPin != 0L) R.string.chime_setup_remove_pin else R.string.chime_setup_assign_pin)
        view.findViewById<TextView>(R.id.chime_setup_moderators).text = room.moderators.joinToString("\n") {
            if (it.cloudUsername == me) getString(R.string.chime_setup_moderator_you, it.displayName) else it.displayName
        }.ifEmpty { getString(R.string.chime_setup_none) }
    }
}
