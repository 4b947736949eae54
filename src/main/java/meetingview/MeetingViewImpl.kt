/*
 * Builds the meeting screen from one inflated layout and keeps a copy of the state pushed into it.
 * The attendee list feeds a two-column gallery, while one separate Tile shows a single attendee
 * for the speaker layout. Video, voice focus, unread count and the two lock states are stored so
 * the overflow menu can be rebuilt on every open. Control bar clicks and menu picks go to the
 * registered listener, except that stopping video and starting a recording call the controller
 * directly.
 */
package meetingview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.widget.MeetingBottomControls
import cz.dorvezo.util.ToastUtil
import meetingutil.MeetingViewType

/** The meeting screen: attendee tiles in a gallery or one speaker tile, the control bar and its menu. */
class MeetingViewImpl(
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    container: ViewGroup?,
    private val controller: MeetingController,
    private val personalRoom: Boolean,
    private val activity: AppCompatActivity
) : MeetingView, MeetingBottomControls.Listener {
    /**
     * Inflated without attaching, so the root is not inside container until someone adds it.
     */
    override val rootView: View = inflater.inflate(R.layout.meeting_activity, container, false)
    /**
     * Clicks routed to the listener are dropped until registerListener is called.
     */
    private var listener: MeetingView.Listener? = null
    /**
     * A missing bundle or a missing entry starts in gallery layout.
     */
    private var viewType = savedInstanceState?.getSerializable("view_type") as MeetingViewType? ?: MeetingViewType.GALLERY_VIEW
    private val controls: MeetingBottomControls = rootView.findViewById(R.id.meeting_controls)
    private val gallery: RecyclerView = rootView.findViewById(R.id.meeting_gallery)
    /**
     * Bound directly with bind, not through the adapter, so gallery notifications never touch it.
     */
    private val speakerTile = Tile(rootView.findViewById(R.id.meeting_speaker))
    private val recording: TextView = rootView.findViewById(R.id.meeting_recording)
    private val unread: TextView = rootView.findViewById(R.id.meeting_unread)
    private var attendees = listOf<RosterAttendee>()
    private var videoOn = false
    private var voiceFocus = false
    private var unreadCount = 0
    /** Lock menu state per kind: [is moderator, locked, enabled]. */
    private val meetingLock = booleanArrayOf(false, false, true)
    private val screenLock = booleanArrayOf(false, false, true)

    init {
        controls.listener = this
        gallery.layoutManager = GridLayoutManager(activity, 2)
        gallery.adapter = Adapter()
        // Applies the restored layout before any attendee is bound.
        showViewType()
        // The title follows the room; a personal room wraps the room name in a format string.
        controller.meetingRoom.observe(activity) {
            rootView.findViewById<TextView>(R.id.meeting_title).text =
                if (personalRoom) activity.getString(R.string.chime_meeting_personal_title, it.name) else it.name
        }
    }

    override fun registerListener(listener: MeetingView.Listener) {
        // Replaces any earlier listener, since only one is kept.
        this.listener = listener
    }

    override fun getViewType() = viewType

    override fun setAttendees(attendees: List<RosterAttendee>) {
        this.attendees = attendees
        // No diff is computed, so every visible tile is rebound.
        gallery.adapter!!.notifyDataSetChanged()
    }

    override fun updateAttendeeTile(attendee: RosterAttendee) {
        // An attendee not in the list is skipped. The gallery rebinds from the list's own entry at
        // that index, while the speaker tile takes the passed object.
        val index = attendees.indexOfFirst { it.id == attendee.id }
        if (index >= 0) gallery.adapter!!.notifyItemChanged(index)
        if (speakerTile.attendee?.id == attendee.id) speakerTile.bind(attendee)
    }

    /** The speaker layout shows the pinned attendee, else the one speaking, the one before, another one, this user. */
    override fun setSpeakers(setup: MeetingView.SpeakerSetup) {
        // The pinned attendee is searched in the list from setAttendees. Example: with nobody
        // pinned, no current speaker and a previous speaker set, the previous speaker is shown.
        // self is non-null, so the chain always ends in someone.
        speakerTile.bind(attendees.firstOrNull { it.pinned } ?: setup.speaker ?: setup.previousSpeaker ?: setup.firstActive ?: setup.self)
    }

    /**
     * Rebinds from the objects already held, so it only shows changes made in place to those
     * attendees.
     */
    override fun refreshVideoState() {
        gallery.adapter!!.notifyDataSetChanged()
        speakerTile.attendee?.let { speakerTile.bind(it) }
    }

    override fun isContextMenuOpen() = attendees.any { it.optionsShown }

    override fun setMicMuted(muted: Boolean) = controls.setMicMuted(muted)

    override fun setVideoStarted(started: Boolean) {
        // Decides whether the next video click stops video or asks for permissions.
        videoOn = started
        controls.setVideoOn(started)
    }

    override fun setVoiceFocusEnabled(enabled: Boolean) {
        // Only read when the menu opens; the control bar is not changed.
        voiceFocus = enabled
    }

    override fun showRecording(ownRecording: Boolean, starting: Boolean) {
        controls.setRecording(ownRecording, starting)
        recording.visibility = View.VISIBLE
        // The banner always becomes visible; starting only changes its text.
        recording.setText(if (starting) R.string.chime_meeting_recording_starting else R.string.chime_meeting_recording)
    }

    override fun showRecordingStopped(canRecord: Boolean) {
        controls.setRecordEnabled(canRecord)
        recording.visibility = View.GONE
    }

    override fun setModeratorControls(isModerator: Boolean, locked: Boolean, enabled: Boolean) =
        setLockState(meetingLock, isModerator, locked, enabled)

    override fun setScreenSharingControls(isModerator: Boolean, locked: Boolean, enabled: Boolean) =
        setLockState(screenLock, isModerator, locked, enabled)

    /**
     * copyInto writes the values from index 0 in call order, so isModerator, locked and enabled
     * land at 0, 1 and 2. The menu reads them only the next time it opens.
     */
    private fun setLockState(state: BooleanArray, vararg values: Boolean) {
        values.copyInto(state)
    }

    override fun setUnreadCount(count: Int) {
        unreadCount = count
        // A count of 0 hides the badge but still sets its text. getQuantityString picks the plural
        // form for count and formats count into it.
        unread.visibility = if (count > 0) View.VISIBLE else View.GONE
        unread.text = activity.resources.getQuantityString(R.plurals.chime_meeting_unread, count, count)
    }

    override fun setProgressVisible(visible: Boolean) {
        rootView.findViewById<View>(R.id.meeting_progress).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showToast(text: String) = ToastUtil.showToastText(text)

    override fun onMicClick() {
        listener?.onMuteToggled()
    }

    override fun onVideoClick() {
        // This class never starts video itself; with video off it only asks the listener for
        // permissions.
        if (videoOn) controller.stopVideo() else listener?.onPermissionsRequired()
    }

    override fun onEndClick() {
        listener?.showLeaveMeetingDialog()
    }

    /** Someone's recording: the one who records may stop it; else one is started. */
    override fun onRecordClick() {
        // A null recording value counts as inactive, so the click starts a recording.
        if (controller.getRecordingInfo().value?.isActive() == true) listener?.onStopRecordingRequested() else controller.toggleRecording()
    }

    override fun onMoreClick(view: View) {
        // The menu is inflated anew on every open, so its titles, checks and visibility match the
        // state held at that moment.
        val popup = PopupMenu(activity, view)
        popup.inflate(R.menu.meeting_more)
        val menu = popup.menu
        // Example: an unreadCount of 3 puts 3 into the chat item's format title; 0 keeps the
        // menu's own title.
        if (unreadCount > 0) menu.findItem(R.id.meeting_menu_chat).title = activity.getString(R.string.chime_meeting_chat_unread, unreadCount)
        menu.findItem(R.id.meeting_menu_voice_focus).isChecked = voiceFocus
        // The item names the layout it switches to, the opposite of the current one.
        menu.findItem(R.id.meeting_menu_view_type).setTitle(
            if (viewType == MeetingViewType.GALLERY_VIEW) R.string.chime_meeting_speaker_view else R.string.chime_meeting_gallery_view)
        menu.findItem(R.id.meeting_menu_lock).apply {
            isVisible = meetingLock[0]
            isEnabled = meetingLock[2]
            setTitle(if (meetingLock[1]) R.string.chime_meeting_unlock else R.string.chime_meeting_lock)
        }
        menu.findItem(R.id.meeting_menu_lock_screen).apply {
            isVisible = screenLock[0]
            isEnabled = screenLock[2]
            setTitle(if (screenLock[1]) R.string.chime_meeting_unlock_screen_sharing else R.string.chime_meeting_lock_screen_sharing)
        }
        popup.setOnMenuItemClickListener { item ->
            val listener = listener ?: return@setOnMenuItemClickListener false
            when (item.itemId) {
                R.id.meeting_menu_info -> listener.showMeetingInfoPanel()
                R.id.meeting_menu_participants -> listener.onParticipantsRequested()
                R.id.meeting_menu_chat -> listener.showChat()
                R.id.meeting_menu_audio -> listener.onAudioRouteRequested()
                R.id.meeting_menu_voice_focus -> listener.onVoiceFocusToggled()
                R.id.meeting_menu_view_type -> {
                    // The layout is switched here first. The listener then learns the new type and
                    // is asked to refresh.
                    viewType = if (viewType == MeetingViewType.GALLERY_VIEW) MeetingViewType.SPEAKER_VIEW else MeetingViewType.GALLERY_VIEW
                    showViewType()
                    listener.onViewTypeChanged(viewType, viewType.ordinal)
                    listener.onRefreshRequested()
                }
                // Asks for the opposite of the current state. The stored state changes only when
                // setModeratorControls is called.
                R.id.meeting_menu_lock -> if (meetingLock[1]) listener.onUnlockMeetingRequested() else listener.onLockMeetingRequested()
                R.id.meeting_menu_lock_screen -> if (screenLock[1]) listener.onUnlockScreenSharingRequested() else listener.onLockScreenSharingRequested()
            }
            // Any item counts as handled, including ids not matched above.
            true
        }
        popup.show()
    }

    private fun showViewType() {
        val speaker = viewType == MeetingViewType.SPEAKER_VIEW
        gallery.visibility = if (speaker) View.GONE else View.VISIBLE
        speakerTile.view.visibility = if (speaker) View.VISIBLE else View.GONE
    }

    /** An attendee's tile: name, state, and a moderator's options when opened. */
    private inner class Tile(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Null until the first bind, so clicks on an unbound tile do nothing.
         */
        var attendee: RosterAttendee? = null

        init {
            // Each handler reads attendee when clicked, so a recycled holder reports whoever it
            // shows now. The long click returns true, so no plain click follows it.
            view.setOnClickListener { attendee?.let { listener?.onAttendeeSelected(it.id) } }
            view.setOnLongClickListener { attendee?.let { listener?.onAttendeeOptionsRequested(it.id) }; true }
            view.findViewById<View>(R.id.tile_remove).setOnClickListener { attendee?.let { listener?.onAttendeeRemoveRequested(it.id) } }
            view.findViewById<View>(R.id.tile_moderator).setOnClickListener { attendee?.let { listener?.onAssignModeratorRequested(it.id) } }
            view.findViewById<View>(R.id.tile_close).setOnClickListener { attendee?.let { listener?.onAttendeeOptionsClosed(it.id) } }
        }

        fun bind(attendee: RosterAttendee) {
            this.attendee = attendee
            val name = if (attendee.local) activity.getString(R.string.chime_meeting_you, attendee.name) else attendee.name
            view.findViewById<TextView>(R.id.tile_name).text = name
            // The mic state always appears; video and pinned are added only when set, and the
            // parts are joined with a middle dot.
            view.findViewById<TextView>(R.id.tile_state).text = listOfNotNull(
                activity.getString(if (attendee.muted) R.string.chime_meeting_state_muted else R.string.chime_meeting_state_mic_on),
                activity.getString(R.string.chime_meeting_state_video).takeIf { attendee.videoOn },
                activity.getString(R.string.chime_meeting_state_pinned).takeIf { attendee.pinned }
            ).joinToString(" · ")
            view.setBackgroundColor(AndroidUtil.getColor(
                if (attendee.speaking) R.color.chime_meeting_tile_speaking_color else R.color.chime_meeting_tile_bg_color))
            view.findViewById<View>(R.id.tile_options).visibility = if (attendee.optionsShown) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reads attendees directly, so any change to that list needs the notify calls that
     * setAttendees and updateAttendeeTile make.
     */
    private inner class Adapter : RecyclerView.Adapter<Tile>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Tile(LayoutInflater.from(parent.context).inflate(R.layout.meeting_attendee_tile, parent, false))

        override fun onBindViewHolder(holder: Tile, position: Int) = holder.bind(attendees[position])

        override fun getItemCount() = attendees.size
    }
}
