/*
 * Shows one date label on a background styled like the edit text and tinted with the compose
 * background color; callers pass a string that is already formatted.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import databinding.ChatDateViewBinding

class ChatDateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Inflating with attachToRoot true adds the layout as this frame's child, so the background
     * and tint go on that child rather than on the frame.
     */
    private val binding = ChatDateViewBinding.inflate(LayoutInflater.from(context), this, true).apply {
        root.background = AndroidUtil.getDrawable(R.drawable.chime_edit_text_bg)
        root.backgroundTintList = ColorStateList.valueOf(AndroidUtil.getColor(R.color.chime_meeting_conversation_msg_compose_bg_color))
    }

    fun setDate(date: String) {
        binding.dateText.text = date
    }
}
