/*
 * Shows one of three presentations in a meeting view: an active speaker's name and attendee video,
 * a shared content video, or a separately supplied floating speaker view. Each public show method
 * first passes null to the helpers of the other two presentations, which hides and unbinds them,
 * and then binds the requested one, so at most one stays visible. All video goes through the
 * caller's VideoViewBinder, which binds a tile to a video view or unbinds it. The floating
 * presentation does nothing until a view is registered with setFloatingSpeaker.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import cz.dorvezo.softphone.chime.data.VideoStreamView
import databinding.ChimeActiveSpeakerViewBinding
import meeting.ActiveSpeaker
import meeting.VideoTile
import q1.Transition
import q1.TransitionManager
import q1.h_2
import video.VideoViewBinder

class ChimeActiveSpeakerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private val binding = ChimeActiveSpeakerViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Set only by setFloatingSpeaker; while it is null, all floating-speaker binding is skipped.
     */
    private var floatingSpeaker: ChimeFloatingSpeakerView? = null

    private fun bindVideoContent(videoTile: VideoTile?, videoViewBinder: VideoViewBinder) {
        // Only a tile flagged as content is shown here. A null or non-content tile unbinds the
        // content view and hides its layout.
        if (videoTile != null && videoTile.isContent) {
            binding.activeSpeakerContentLayout.visibility = View.VISIBLE
            bindVideoView(videoTile, videoViewBinder, binding.activeSpeakerVideoContentView)
        } else {
            bindVideoView(null, videoViewBinder, binding.activeSpeakerVideoContentView)
            binding.activeSpeakerContentLayout.visibility = View.GONE
        }
    }

    private fun bindAttendeeView(activeSpeaker: ActiveSpeaker?, videoViewBinder: VideoViewBinder) {
        if (activeSpeaker != null) {
            val speakerId: String = activeSpeaker.attendeeId
            val speakerName: String = activeSpeaker.name
            binding.activeSpeakerName.text = speakerName
            binding.activeSpeakerAttendeeLayout.visibility = View.VISIBLE
            // The tile is looked up by attendee id, restricted to the ATTENDEE type. If there is
            // none, the name stays visible and only the video view is hidden and unbound.
            val videoTile: VideoTile? = videoViewBinder.getVideoTile(speakerId, VideoViewBinder.TileType.ATTENDEE)
            bindVideoView(videoTile, videoViewBinder, binding.activeSpeakerVideoAttendeeView)
        } else {
            bindVideoView(null, videoViewBinder, binding.activeSpeakerVideoAttendeeView)
            binding.activeSpeakerAttendeeLayout.visibility = View.GONE
        }
    }

    private fun bindFloatingSpeaker(floatingSpeaker: ActiveSpeaker?, videoViewBinder: VideoViewBinder) {
        // Without a registered floating view there is nothing to update.
        val view = this.floatingSpeaker ?: return
        val transition: Transition = h_2().apply {
            Z(250L)
        }
        try {
            // The transition is begun before the visibility and video changes below, so those
            // later changes are the ones it can animate.
            TransitionManager.beginDelayedTransition(view, transition)
        } catch (e: Exception) {
            // Animating is optional; on failure the view just changes without it.
        }

        if (floatingSpeaker != null) {
            val speakerId: String = floatingSpeaker.attendeeId
            val speakerName: String = floatingSpeaker.name
            // Unlike the attendee lookup, this searches by id alone. showVideo is told whether a
            // tile was found, and the video view is then bound or hidden to match.
            val videoTile: VideoTile? = videoViewBinder.findVideoTile(speakerId)
            view.setSpeakerName(speakerName)
            view.visibility = View.VISIBLE
            view.showVideo(videoTile != null)
            val videoView = view.getVideoView()
            bindVideoView(videoTile, videoViewBinder, videoView)
        } else {
            bindVideoView(null, videoViewBinder, view.getVideoView())
            view.showVideo(false)
            view.visibility = View.GONE
        }
    }

    /**
     * Shared by all three presentations. A tile binds and shows the view; null hides the view and
     * unbinds it, passing true to unbind.
     */
    private fun bindVideoView(videoTile: VideoTile?, videoViewBinder: VideoViewBinder, view: VideoStreamView) {
        if (videoTile != null) {
            videoViewBinder.bind(view, videoTile)
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
            videoViewBinder.unbind(view, true)
        }
    }

    /**
     * Hides and unbinds all three presentations. The floating part is skipped if no floating view
     * is registered.
     */
    fun clear(videoViewBinder: VideoViewBinder) {
        bindAttendeeView(null, videoViewBinder)
        bindFloatingSpeaker(null, videoViewBinder)
        bindVideoContent(null, videoViewBinder)
    }

    fun isAttendeeVideoVisible(): Boolean = binding.activeSpeakerVideoAttendeeView.visibility == View.VISIBLE
    fun isContentVideoVisible(): Boolean = binding.activeSpeakerVideoContentView.visibility == View.VISIBLE

    fun setFloatingSpeaker(view: ChimeFloatingSpeakerView, videoViewBinder: VideoViewBinder) {
        // Resets the previously registered view before replacing it, so it is not left showing a
        // bound video; the new view is not reset here.
        bindFloatingSpeaker(null, videoViewBinder)
        floatingSpeaker = view
    }

    fun showActiveSpeaker(activeSpeaker: ActiveSpeaker, videoViewBinder: VideoViewBinder) {
        bindFloatingSpeaker(null, videoViewBinder)
        bindVideoContent(null, videoViewBinder)
        bindAttendeeView(activeSpeaker, videoViewBinder)
    }

    fun showFloatingSpeaker(activeSpeaker: ActiveSpeaker, videoViewBinder: VideoViewBinder) {
        bindVideoContent(null, videoViewBinder)
        bindAttendeeView(null, videoViewBinder)
        bindFloatingSpeaker(activeSpeaker, videoViewBinder)
    }

    fun showVideoContent(videoTile: VideoTile?, videoViewBinder: VideoViewBinder) {
        bindAttendeeView(null, videoViewBinder)
        bindFloatingSpeaker(null, videoViewBinder)
        bindVideoContent(videoTile, videoViewBinder)
    }
}
