package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import chimecallbacks.ChimeFragmentCallback
import chimeviews.ChimeFragmentViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FailureReason
import cz.dorvezo.softphone.chime.data.MeetingSetup
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.util.ToastUtil

/**
 * The base of the meetings part's host fragment: joining, sharing, the progress indicator, the
 * back key and the window settings it asks for while shown.
 */
abstract class ChimeBaseFragment : Fragment(), ChimeFragmentCallback {
    protected val meetingHandler = ChimeMeetingHandler.instance
    private var baseView: ChimeFragmentViewMvx? = null
    private var joinRequest: Int? = null
    private val passwords = HashMap<Long, String>()

    abstract fun getNavigationBarColor(): Int

    abstract fun getSoftInputMode(): Int

    /** True while an overlay shows its own progress, so the common indicator stays hidden. */
    abstract fun hideDialog(): Boolean

    /** Back key: true when it was handled here. */
    abstract fun onBackPressed(): Boolean

    /** Called each time the meetings part is shown. */
    open fun onSelected() {}

    protected fun setBaseView(view: ChimeFragmentViewMvx) {
        baseView = view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!onBackPressed()) {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.navigationBarColor = getNavigationBarColor()
        requireActivity().window.setSoftInputMode(getSoftInputMode())
        onSelected()
    }

    protected fun progressDialog(visible: Boolean) {
        baseView?.showProgress(visible && !hideDialog())
    }

    /** Cancels a join still waiting for its answer. */
    protected fun cancelRequest() {
        joinRequest?.let { meetingHandler.cancelRequest(it) }
        joinRequest = null
        progressDialog(false)
    }

    /**
     * Joins a meeting; a room that needs a password asks for it (again after a wrong one), and a
     * room that waits for its moderator shows the waiting overlay, whose retries reuse the password.
     */
    protected fun joinMeeting(meetingId: Long, password: String = passwords[meetingId] ?: "") {
        progressDialog(true)
        joinRequest = meetingHandler.joinMeetingWithPassword(meetingId, password) { info, room, attendees, status ->
            joinRequest = null
            progressDialog(false)
            if (status.reason != FailureReason.WrongPassword) passwords[meetingId] = password
            when {
                status.success -> startMeeting(info, room, attendees)
                status.reason == FailureReason.ModeratorRequired -> moderatorPresenceRequired(meetingId, shouldJoinAsMuted())
                status.reason == FailureReason.WrongPassword -> askForPassword(meetingId, password.isNotEmpty(), status.message)
                else -> ToastUtil.showToastText(status.message)
            }
        }
    }

    private fun askForPassword(meetingId: Long, wrong: Boolean, message: String) {
        if (!isAdded) return
        if (wrong) ToastUtil.showToastText(message)
        val field = layoutInflater.inflate(R.layout.chime_password_prompt, null) as ChimeEditText
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_join_password_prompt)
            .setView(field)
            .setPositiveButton(R.string.chime_setup_join) { _, _ -> joinMeeting(meetingId, field.getText()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Opens the meeting screen for a joined meeting. */
    override fun startMeeting(info: ChimeJoinMeetingInfo, room: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>) {
        startActivity(Intent(requireContext(), MeetingActivity::class.java)
            .putExtra("extra_meeting_initial_setup", MeetingSetup(info, room, meetingAttendees))
            .putExtra("extra_join_as_muted", shouldJoinAsMuted()))
    }
}
