/*
 * Builds an info row from XML attributes, setting a background, a secondary text, a white-tinted
 * icon and a background tint, and holds a main text that is set from code. A tap on the icon hands
 * the current main text to the single registered callback.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.core.graphics.drawable.DrawableCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import databinding.ChimeInfoBinding
import styling.StyledText

class ChimeInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    private val viewBinding = ChimeInfoBinding.inflate(LayoutInflater.from(context), this)
    private var callback: ((text: String) -> Unit)? = null

    init {
        // The background must be set before setBackgroundTint runs, since that method tints
        // whatever drawable is the background at that moment.
        background = AndroidUtil.getDrawable(R.drawable.chime_edit_text_bg)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.ChimeInfoView)

        viewBinding.secondaryText.text =
            StyledText.getText(
                context,
                typedArray,
                R.styleable.ChimeInfoView_secondaryText
            )
        typedArray.getDrawable(R.styleable.ChimeInfoView_infoIconDrawable)
            ?.let {
                DrawableCompat.setTint(it, AndroidUtil.getColor(R.color.white_color))
                viewBinding.infoIcon.setImageDrawable(it)
            }
        // Without infoViewBgTint in XML, the tint falls back to the meeting info item color.
        setBackgroundTint(
            typedArray.getColor(
                R.styleable.ChimeInfoView_infoViewBgTint,
                AndroidUtil.getColor(R.color.chime_meeting_info_item_bg_color)
            )
        )
        // Recycled only after every attribute above has been read.
        typedArray.recycle()

        viewBinding.infoIcon.setOnClickListener {
            dispatchClick(it)
        }
    }

    private fun dispatchClick(view: View) {
        // The text is read when the tap happens, so the callback sees the latest setMainText
        // value. With no callback set, the tap does nothing.
        callback?.invoke(getMainText())
    }

    fun setCallback(callback: (text: String) -> Unit) {
        this.callback = callback
    }

    private fun getMainText(): String {
        return viewBinding.infoText.text.toString()
    }

    fun setMainText(text: String) {
        viewBinding.infoText.text = text
    }

    private fun setBackgroundTint(color: Int) {
        DrawableCompat.setTint(background, color)
    }
}
