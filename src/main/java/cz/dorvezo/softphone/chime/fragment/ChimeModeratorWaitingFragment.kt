package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import chimecallbacks.ChimeFragmentCallback
import cz.dorvezo.gui.softphone.R

/** The overlay shown while a room waits for its moderator: it tries to join again until one is there. */
class ChimeModeratorWaitingFragment(private val roomId: Long = 0) : Fragment(R.layout.chime_moderator_waiting_fragment) {
    private val handler = Handler(Looper.getMainLooper())
    private val retry = Runnable { (parentFragment as? ChimeFragmentCallback)?.onJoinMeeting(roomId) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.chime_moderator_waiting_text).text = getString(R.string.chime_moderator_waiting_text, roomId)
        view.findViewById<View>(R.id.chime_moderator_waiting_cancel).setOnClickListener {
            (parentFragment as? ChimeFragmentCallback)?.onCancelClicked()
        }
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(retry)
    }

    /** The moderator is still missing: try again after a while. */
    fun refresh() {
        handler.removeCallbacks(retry)
        if (view != null) handler.postDelayed(retry, RETRY_MS)
    }

    fun shouldJoinAsMuted(): Boolean = arguments?.getBoolean("extra_join_as_muted") ?: false

    companion object {
        const val RETRY_MS = 5000L
    }
}
