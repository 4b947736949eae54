package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import cz.dorvezo.gui.softphone.R
import databinding.ItemTileBinding

class DefaultItemTile @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private val viewBinding = ItemTileBinding.inflate(LayoutInflater.from(context), this)
    private var isSmallTile = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DefaultItemTile)
        isSmallTile = typedArray.getBoolean(R.styleable.DefaultItemTile_isSmallTile, false)

        // Without tileIconSize, both icon dimensions are WRAP_CONTENT.
        val iconSize = typedArray.getDimensionPixelSize(R.styleable.DefaultItemTile_tileIconSize, ViewGroup.LayoutParams.WRAP_CONTENT)
        setIconSize(iconSize, iconSize)

        typedArray.recycle()
    }

    private fun setIconSize(width: Int, height: Int) {
        val iconLayoutParams = viewBinding.iconView.layoutParams as LayoutParams
        iconLayoutParams.width = width
        iconLayoutParams.height = height
        viewBinding.iconView.layoutParams = iconLayoutParams

        // Content takes half of the icon width and keeps a fixed aspect ratio
        val contentLayoutParams = viewBinding.contentView.layoutParams
        // Content is half the icon width, and its height is that width × 1.1555, truncated. For
        // example, a 100 px icon gives 50 × 57 content. An icon without a size in pixels
        // (WRAP_CONTENT) leaves the content at its layout size.
        if (width >= 0) {
            contentLayoutParams.width = (width * .5f).toInt()
            contentLayoutParams.height = (contentLayoutParams.width * 1.1555f).toInt()
            viewBinding.contentView.layoutParams = contentLayoutParams
        }
    }
}
