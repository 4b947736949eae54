package cz.dorvezo.softphone.util

import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.data.DialActionSet

object Utils {
    /** Hands a call to [uri] to the native core; [origin] names the screen it comes from. */
    @JNI
    @JvmStatic
    external fun performCallAction(uri: String, dialActions: DialActionSet?, origin: String, account: String?)

    /** Gives the toolbar's navigation (close) button its description as a tooltip. */
    @JvmStatic
    fun setupTooltipForCloseIcon(toolbar: Toolbar) {
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is ImageButton && view.contentDescription == toolbar.navigationContentDescription) {
                TooltipCompat.setTooltipText(view, view.contentDescription)
            }
        }
    }
}
