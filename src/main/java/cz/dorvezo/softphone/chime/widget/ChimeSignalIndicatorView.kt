/*
 * Draws a signal indicator that shows either a low-video placeholder or up to three signal bars.
 * Both the low-video flag and signalStrength redraw through updateSignalIcons, and the low-video
 * flag takes precedence over the strength.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import databinding.SignalIndicatorBinding
import g2.h_2

class ChimeSignalIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private val viewBinding = SignalIndicatorBinding.inflate(LayoutInflater.from(context), this)

    private var lowVideoSignal: Boolean = false

    /**
     * Every assignment redraws, even when the value is unchanged.
     */
    var signalStrength: h_2 = h_2.High
        set(strength) {
            field = strength
            updateSignalIcons()
        }

    init {
        // The setter does not run for the initial High value, so the first draw happens here.
        // viewBinding and lowVideoSignal are declared above this block and are already set when it
        // runs.
        updateSignalIcons()
    }

    fun setLowVideoSignal(lowVideoSignal: Boolean) {
        this.lowVideoSignal = lowVideoSignal
        updateSignalIcons()
    }

    private fun updateSignalIcons() {
        // In this branch the bars are left alone and keep whatever state the last strength gave
        // them.
        if (lowVideoSignal) {
            viewBinding.videoView.isVisible = false
            viewBinding.placeholder.isVisible = true
        } else {
            viewBinding.videoView.isVisible = true
            viewBinding.placeholder.isVisible = false

            // The bar count follows the strength: None shows one bar, Low two and High three.
            // Hidden bars use isInvisible, so they keep their space and the row does not shift.
            when (signalStrength) {
                h_2.None -> {
                    viewBinding.signalBarOne.isVisible = true
                    viewBinding.signalBarTwo.isInvisible = true
                    viewBinding.signalBarThree.isInvisible = true
                }

                h_2.Low -> {
                    viewBinding.signalBarOne.isVisible = true
                    viewBinding.signalBarTwo.isVisible = true
                    viewBinding.signalBarThree.isInvisible = true
                }

                h_2.High -> {
                    viewBinding.signalBarOne.isVisible = true
                    viewBinding.signalBarTwo.isVisible = true
                    viewBinding.signalBarThree.isVisible = true
                }
            }
        }
    }
}
