/*
 * Wraps an edit text and an optional icon in a relative layout set up from XML attributes, and
 * reports clicks and text changes to one EditTextListener. When enabled, the field can be edited
 * and reports its text on every change and again when it loses focus. When disabled, it cannot
 * take focus, and unless the icon is clickable the whole view intercepts touches and reports them
 * as clicks. An optional formatter rewrites the text on each change. updatingText stops the
 * watcher from reacting to the formatter's own setText, and previousText keeps the last formatted
 * result, used to detect deleted spaces and to place the cursor.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.core.graphics.drawable.DrawableCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.theme.Theme
import databinding.ChimeEditTextBinding
import styling.StyledText
import watcher.TextChangeListener

class ChimeEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    /**
     * Set only in init, for a disabled view whose icon is not clickable; read by
     * onInterceptTouchEvent.
     */
    private var interceptTouches = false
    private var listener: EditTextListener? = null
    /**
     * True while applyFormatting writes the text, so the watcher ignores the change events from
     * that write.
     */
    private var updatingText = false
    /**
     * Last formatted text. It stays null until the first formatted change, which alters how the
     * cursor is placed.
     */
    private var previousText: String? = null
    private var formatter: ((String) -> String)? = null

    private val binding = ChimeEditTextBinding.inflate(LayoutInflater.from(context), this)

    init {
        binding.apply {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChimeEditText)
            editText.hint = StyledText.getText(
                context, typedArray, R.styleable.ChimeEditText_textHint
            )

            editText.setHintTextColor(
                typedArray.getColor(
                    R.styleable.ChimeEditText_textHintColor, AndroidUtil.getColor(R.color.white_color)
                )
            )

            editText.setTextColor(
                typedArray.getColor(
                    R.styleable.ChimeEditText_textNormalColor, AndroidUtil.getColor(R.color.white_color)
                )
            )

            val isViewEnabled = typedArray.getBoolean(R.styleable.ChimeEditText_isViewEnabled, true)
            val isIconClickable = typedArray.getBoolean(R.styleable.ChimeEditText_isIconClickable, false)
            val isSingleLine = typedArray.getBoolean(R.styleable.ChimeEditText_isSingleLine, false)

            // Set before the tint step below, because setBackgroundTint tints this drawable.
            background = Theme.getDrawable("@chime_edit_text_bg")

            // optional icon
            typedArray.getDrawable(R.styleable.ChimeEditText_iconDrawable)?.let {
                iconView.visibility = View.VISIBLE
                // White is the unset marker, so a white tint leaves the icon unchanged.
                typedArray.getColor(R.styleable.ChimeEditText_viewIconTint, Color.WHITE).apply {
                    if (this != Color.WHITE) {
                        DrawableCompat.setTint(it, this)
                    }
                }
                iconView.setImageDrawable(it)
                if (isIconClickable) {
                    // With a clickable icon only the icon reports clicks. In disabled mode touch
                    // interception then stays off, so the icon still receives taps.
                    iconView.setOnClickListener { listener?.onClick(this@ChimeEditText) }
                }
            }

            // background tint
            typedArray.getColor(R.styleable.ChimeEditText_viewBgTint, Color.WHITE).apply {
                if (this != Color.WHITE) {
                    setBackgroundTint(this)
                }
            }

            if (!isViewEnabled) {
                if (!isIconClickable) {
                    // The whole view takes every touch and reports it as a click, because the
                    // child edit text can no longer focus.
                    interceptTouches = true
                    setOnClickListener {
                        listener?.onClick(this@ChimeEditText)
                    }
                }
                editText.apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isCursorVisible = false
                }
            } else {
                editText.apply {
                    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            // Losing focus reports the final text once more, on top of the
                            // per-change reports from the watcher.
                            listener?.onTextEdited(this@ChimeEditText, editText.text.toString())

                        }
                    }
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isCursorVisible = true
                }
            }

            if (isSingleLine) {
                editText.maxLines = 1
                // Replaces any input type set earlier; a later setInputType call overrides it in
                // turn.
                editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            addTextWatcher()

            typedArray.recycle()
        }
    }

    private fun addTextWatcher() {
        binding.editText.addTextChangedListener(
            TextChangeListener { s ->
                if (updatingText) {
                    return@TextChangeListener
                }
                // Formatting runs first, so the listener receives the formatted text rather than
                // the raw input.
                applyFormatting(s)
                listener?.onTextEdited(this, binding.editText.text.toString())
            }
        )
    }

    private fun applyFormatting(s: String) {
        // Without a formatter the raw text is left as typed.
        val formatter = this.formatter ?: return
        try {
            updatingText = true
            var selectionIndex = binding.editText.selectionStart
            val previousLength = previousText?.length ?: 0
            val finalString = StringBuilder()

            // Text that matches the previous text once spaces are ignored means only a space
            // changed, so the character before the cursor is also removed. Example: previous "12
            // 34", the space is deleted giving "1234" with the cursor at 2; the result is "134"
            // with the cursor at 1.
            if (previousText?.replace(" ", "") == s.replace(" ", "")) {
                finalString.append(s.substring(0, selectionIndex - 1))
                finalString.append(s.substring(selectionIndex, s.length))
                selectionIndex -= 1
            } else {
                finalString.append(s)
            }

            // All spaces are stripped first, so the formatter always gets a string without spaces
            // and decides where spaces go.
            val formattedText = formatter(finalString.toString().replace(" ", ""))
            // This fires the watcher again, which returns early because updatingText is set.
            binding.editText.setText(formattedText)

            val newLength = formattedText.length
            // On the first formatting, when there is no previous text and the string grew, the
            // cursor goes to the end.
            if (previousLength <= 0 && newLength > s.length) {
                selectionIndex = newLength
            } else if (previousText != null && selectionIndex <= newLength) {
                // Example of the last branch: s "1234" with the cursor at 3 formats to "12 34". A
                // space sits just before the cursor, so it moves by 5 minus 4 to 4, which keeps it
                // after the "3".
                val isOnlyFormattingApplied = s.replace(" ", "") == formattedText.replace(" ", "")

                // Typing at the end keeps the cursor at the end of the new text.
                if (selectionIndex == s.length) {
                    selectionIndex = newLength
                } else if (selectionIndex < newLength && formattedText[selectionIndex] == ' ') {
                    selectionIndex += 1
                } else if (isOnlyFormattingApplied && selectionIndex > 0 && formattedText[selectionIndex - 1] == ' ') {
                    selectionIndex += newLength - s.length
                }
            }
            // Clamps the cursor so a shorter formatted result cannot place it past the end.
            if (selectionIndex > formattedText.length) {
                selectionIndex = formattedText.length
            }
            binding.editText.setSelection(if (selectionIndex < 0) 0 else selectionIndex)
            // Kept for the next change's comparison that ignores spaces.
            previousText = formattedText
        } finally {
            // Reset in finally so that an exception from the formatter cannot leave the watcher
            // ignoring every later change.
            updatingText = false
        }
    }

    fun getText(): String {
        return binding.editText.text.toString()
    }

    fun clearText() {
        binding.editText.text.clear()
    }

    fun setIconVisible(visible: Boolean) {
        binding.iconView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * When the view is disabled and its icon is not clickable, all touches are intercepted
     * so that they reach this view's click listener instead of the child edit text.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return interceptTouches
    }

    fun setBackgroundTint(color: Int) {
        DrawableCompat.setTint(background, color)
    }

    fun setFormatter(formatter: (String) -> String) {
        // Takes effect on the next text change; text already in the field is not reformatted.
        this.formatter = formatter
    }

    fun setHint(value: String?) {
        binding.editText.hint = value
    }

    fun setInputType(inputType: Int) {
        binding.editText.inputType = inputType
    }

    fun setListener(listener: EditTextListener?) {
        this.listener = listener
    }

    fun setMaxLength(value: Int) {
        // Adds a length filter to the existing ones, so repeated calls stack and the smallest
        // limit wins.
        binding.editText.filters = binding.editText.filters + InputFilter.LengthFilter(value)
    }

    fun setText(text: String?) {
        // Fires the text watcher just as typing does, so the text is formatted and reported to the
        // listener.
        binding.editText.setText(text)
    }

    override fun setTextAlignment(textAlignment: Int) {
        binding.editText.textAlignment = textAlignment
    }


    /**
     * Both callbacks default to doing nothing, so an implementation overrides only the ones it
     * needs.
     */
    interface EditTextListener {
        fun onClick(editText: ChimeEditText) {}
        fun onTextEdited(editText: ChimeEditText, text: String) {}
    }
}
