/*
 * Two buttons inflated into a relative layout and set up from XML attributes: one shows styled
 * text and the other a share icon. The textAlignRight attribute (default true) decides which
 * button gets the text. The icon button is aligned to the text button's top and bottom so both
 * have the same height. Clicks go to the registered listener by position, not by role.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.RelativeLayout
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import databinding.ChimeDualButtonBinding
import styling.StyledText

class ChimeDualButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    private var listener: ClickListener? = null

    private val binding = ChimeDualButtonBinding.inflate(LayoutInflater.from(context), this)

    init {
        binding.apply {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChimeDualButton)
            // With the default true, the right button carries the text and the left one the icon;
            // false swaps them.
            val alignTextRight = typedArray.getBoolean(R.styleable.ChimeDualButton_textAlignRight, true)
            val textButtonId = (if (alignTextRight) rightButton else leftButton).id
            val iconButton = if (alignTextRight) leftButton else rightButton
            iconButton.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_share)
            val params = iconButton.layoutParams as LayoutParams
            // Aligning both the top and the bottom to the text button stretches the icon button to
            // the text button's height.
            params.addRule(ALIGN_TOP, textButtonId)
            params.addRule(ALIGN_BOTTOM, textButtonId)
            iconButton.layoutParams = params
            val text = StyledText.getText(context, typedArray, R.styleable.ChimeDualButton_buttonText)
            val padding = AndroidUtil.getDimensionPixelSize(R.dimen.chime_meeting_dual_btn_margin)
            val textButton = if (alignTextRight) rightButton else leftButton
            textButton.setPadding(padding, padding, padding, padding)
            textButton.text = text
            // White is the attribute default, so only a non-white color changes the buttons.
            applyColors(
                bgTint = typedArray.getColor(R.styleable.ChimeDualButton_buttonBackgroundTint, Color.WHITE),
                strokeColor = typedArray.getColor(R.styleable.ChimeDualButton_buttonStrokeColor, Color.WHITE)
            )

            // -1 marks an absent attribute. Only the text button is resized.
            typedArray.getDimension(R.styleable.ChimeDualButton_buttonTextSize, -1f).apply {
                if (this != -1f) textButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this)
            }
            // Recycled only after every attribute, including the text size, has been read.
            typedArray.recycle()
            // The left button always calls onFirstClick, even when it holds the text.
            leftButton.setOnClickListener {
                listener?.onFirstClick()
            }
            rightButton.setOnClickListener {
                listener?.onSecondClick()
            }
        }
    }

    private fun applyColors(bgTint: Int, strokeColor: Int) {
        // Both buttons get the same tint and stroke. Because white doubles as the "unset" marker,
        // a color set explicitly to white in XML is ignored and the layout's own colors stay.
        if (bgTint != Color.WHITE) {
            binding.apply {
                val colorStateList = ColorStateList.valueOf(bgTint)
                rightButton.backgroundTintList = colorStateList
                leftButton.backgroundTintList = colorStateList
            }
        }
        if (strokeColor != Color.WHITE) {
            binding.apply {
                val colorStateList = ColorStateList.valueOf(strokeColor)
                rightButton.strokeColor = colorStateList
                leftButton.strokeColor = colorStateList
            }
        }
    }

    /**
     * Passing null removes the listener, and clicks are then ignored.
     */
    fun setListener(listener: ClickListener?) {
        this.listener = listener
    }

    interface ClickListener {
        fun onFirstClick()
        fun onSecondClick()
    }
}
