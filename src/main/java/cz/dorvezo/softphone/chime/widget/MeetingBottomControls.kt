/*
 * Provides the meeting's bottom bar of mic, video, record, more and end buttons. Each tap goes to
 * an optional Listener, and the icons change when the caller reports mic, video and recording
 * state. The record button also runs at most one endless color animation, held in
 * recordingAnimator. setRecording and setRecordEnabled clear it with stopRecordingAnimation before
 * they choose new visuals, and attaching or detaching the view resumes or pauses it.
 */
package cz.dorvezo.softphone.chime.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import databinding.MeetingControlsBinding

class MeetingBottomControls @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Inflated with attachToParent set to true, so the layout's views become children of this
     * FrameLayout.
     */
    private val viewBinding =
        MeetingControlsBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * With no listener set, taps are dropped.
     */
    var listener: Listener? = null

    /**
     * The resource must be a LayerDrawable, or the cast throws while the view is being built.
     * setRecording reuses this same instance each time someone else records, so the tint last
     * given to its first layer stays on it.
     */
    var recordingIndicator: LayerDrawable? =
        AndroidUtil.getDrawable(R.drawable.ic_record_meeting_indicator) as LayerDrawable
    private var recordingAnimator: ValueAnimator? = null

    init {
        viewBinding.micButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_mic_unmute_chime))
        viewBinding.videoButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_video_off_chime))
        viewBinding.recordButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_record_meeting_disabled))
        viewBinding.moreButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_meeting_more))
        // The end button uses setImageDrawable and a fixed background tint, unlike the other four
        // buttons.
        viewBinding.endButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_end_meeting))
        viewBinding.endButton.backgroundTintList =
            ColorStateList.valueOf(AndroidUtil.getColor(R.color.chime_end_meeting_bg_color))

        viewBinding.micButton.setOnClickListener { handleMicClick(it) }
        viewBinding.videoButton.setOnClickListener { handleVideoClick(it) }
        viewBinding.endButton.setOnClickListener { handleEndClick(it) }
        viewBinding.recordButton.setOnClickListener { handleRecordClick(it) }
        viewBinding.moreButton.setOnClickListener { handleMoreClick(it) }
    }

    private fun handleMicClick(view: View) {
        notifyMicClick()
    }

    private fun handleVideoClick(view: View) {
        notifyVideoClick()
    }

    private fun handleEndClick(view: View) {
        notifyEndClick()
    }

    private fun handleRecordClick(view: View) {
        notifyRecordClick()
    }

    private fun handleMoreClick(view: View) {
        // Only the more button passes the tapped view on to the listener.
        notifyMoreClick(view)
    }

    private fun notifyEndClick() {
        listener?.onEndClick()
    }

    private fun notifyMicClick() {
        listener?.onMicClick()
    }

    private fun notifyMoreClick(view: View) {
        listener?.onMoreClick(view)
    }

    private fun notifyRecordClick() {
        listener?.onRecordClick()
    }

    private fun notifyVideoClick() {
        listener?.onVideoClick()
    }

    private fun animateRecordingColor(
        @ColorInt colorFrom: Int,
        @ColorInt colorTo: Int,
        duration: Long,
        colorConsumer: (Int) -> Unit
    ) {
        // A running animator is never replaced here. Callers must call stopRecordingAnimation
        // first, or the new colors and duration are ignored.
        if (recordingAnimator != null) {
            return
        }

        recordingAnimator = ValueAnimator().also {
            it.setIntValues(colorFrom, colorTo)
            it.setEvaluator(ArgbEvaluator())
            it.addUpdateListener { animator -> dispatchAnimatedValue(colorConsumer, animator) }
            // REVERSE with INFINITE repeats swings the color from colorFrom to colorTo and back
            // without end. With a duration of 500, one full blink takes 1000 ms. ArgbEvaluator
            // blends each color channel separately.
            it.repeatMode = ValueAnimator.REVERSE
            it.repeatCount = ValueAnimator.INFINITE
            it.duration = duration
            it.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Nothing happens when no animation exists.
        recordingAnimator?.resume()
    }

    /** The endless pulse pauses while the controls are off the window, and goes on when they are back. */
    override fun onDetachedFromWindow() {
        recordingAnimator?.pause()
        super.onDetachedFromWindow()
    }

    private fun dispatchAnimatedValue(
        colorConsumer: (Int) -> Unit,
        animator: ValueAnimator
    ) {
        // With setIntValues and ArgbEvaluator, the animated value is a packed ARGB Int, so this
        // cast holds.
        colorConsumer.invoke(animator.animatedValue as Int)
    }

    private fun stopRecordingAnimation() {
        recordingAnimator?.let {
            // After end, the field is cleared so that a later animateRecordingColor can start a
            // new animator, and the button tint is reset to transparent. With no animator, none of
            // this runs, including the tint reset.
            it.end()
            recordingAnimator = null
            viewBinding.recordButton.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            viewBinding.recordButton.stateListAnimator = null
        }
    }

    private fun setRecordButtonTint(@ColorInt color: Int) {
        viewBinding.recordButton.backgroundTintList = ColorStateList.valueOf(color)
        viewBinding.recordButton.stateListAnimator = null
    }

    fun setVideoOn(isOn: Boolean) {
        val videoButtonIcon = if (isOn) R.drawable.ic_video_on_chime else R.drawable.ic_video_off_chime
        viewBinding.videoButton.setIcon(AndroidUtil.getDrawable(videoButtonIcon))
    }

    fun setMicMuted(muted: Boolean) {
        val micButtonIcon = if (muted) R.drawable.ic_mic_muted_chime else R.drawable.ic_mic_unmute_chime
        viewBinding.micButton.setIcon(AndroidUtil.getDrawable(micButtonIcon))
    }

    fun setRecording(ownRecording: Boolean, starting: Boolean) {
        // When someone else records, the button is disabled. When this user records, it is enabled
        // only once the recording is no longer starting.
        viewBinding.recordButton.isEnabled = ownRecording
        // For example, ownRecording true with starting true leaves the button disabled and
        // blinking. A later call with starting false ends the blink and leaves the button enabled
        // with a solid pressed tint.
        if (ownRecording) {
            viewBinding.recordButton.isEnabled = !starting
            // Stopping first is what lets the blink below start when an earlier animation was
            // running.
            stopRecordingAnimation()
            viewBinding.recordButton.setIcon(AndroidUtil.getDrawable(R.drawable.ic_record_meeting))
            // While starting, the button tint blinks between the pressed color and transparent, 500
            // ms per leg.
            if (starting) {
                animateRecordingColor(
                    AndroidUtil.getColor(R.color.chime_meeting_recording_pressed_bg_color),
                    Color.TRANSPARENT,
                    500
                ) { setRecordButtonTint(it) }
            } else {
                setRecordButtonTint(AndroidUtil.getColor(R.color.chime_meeting_recording_pressed_bg_color))
            }
        } else {
            // When someone else records, the indicator's first layer pulses between the two
            // indicator colors, 1000 ms per leg. The button background stays transparent.
            stopRecordingAnimation()
            // The icon becomes the shared recordingIndicator, whose first layer the animation
            // tints, while the button stays disabled.
            viewBinding.recordButton.setIcon(recordingIndicator)
            animateRecordingColor(
                AndroidUtil.getColor(R.color.chime_meeting_recording_indicator_color),
                AndroidUtil.getColor(R.color.chime_meeting_recording_indicator_light_color),
                1000
            ) { color ->
                recordingIndicator?.let { DrawableCompat.setTint(it.getDrawable(0), color) }
            }
            setRecordButtonTint(Color.TRANSPARENT)
        }
    }

    /**
     * Any running animation is stopped first, so this call also ends a pulse or blink started by
     * setRecording.
     */
    fun setRecordEnabled(canRecord: Boolean) {
        stopRecordingAnimation()
        viewBinding.recordButton.isEnabled = canRecord
        val recordButtonIcon = if (canRecord) R.drawable.ic_record_meeting_enabled else R.drawable.ic_record_meeting_disabled
        viewBinding.recordButton.setIcon(AndroidUtil.getDrawable(recordButtonIcon))
        setRecordButtonTint(Color.TRANSPARENT)
    }

    /**
     * Receives taps from the five buttons. onMoreClick also gets the more button itself.
     */
    interface Listener {
        fun onMicClick()
        fun onVideoClick()
        fun onEndClick()
        fun onRecordClick()
        fun onMoreClick(view: View)
    }
}
