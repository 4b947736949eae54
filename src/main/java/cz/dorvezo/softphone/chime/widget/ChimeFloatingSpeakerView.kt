/*
 * Shows one speaker in a floating tile: a video view or a placeholder in its place, the speaker's
 * name, and a container that can be resized. Callers take the video view from getVideoView to
 * attach a stream, then switch between the video and the placeholder with showVideo.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import cz.dorvezo.softphone.chime.data.VideoStreamView
import databinding.FloatingSpeakerBinding

class ChimeFloatingSpeakerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val viewBinding = FloatingSpeakerBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Exactly one of the video view and the placeholder is visible after each call.
     */
    fun showVideo(show: Boolean) {
        viewBinding.floatingSpeakerVideoView.isVisible = show
        viewBinding.placeholder.isVisible = !show
    }

    fun getVideoView(): VideoStreamView {
        return viewBinding.floatingSpeakerVideoView
    }

    fun setSpeakerName(name: String) {
        viewBinding.speakerName.text = name
    }

    fun setViewSize(size: Size) {
        val layoutParams = viewBinding.container.layoutParams as ViewGroup.LayoutParams
        layoutParams.width = size.width
        layoutParams.height = size.height
        // Assigning the params back, rather than only changing their fields, makes the container
        // lay out again at the new size.
        viewBinding.container.layoutParams = layoutParams
    }
}
