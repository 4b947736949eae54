/*
 * Restyles a menu by wrapping each item's title in a bold or normal style span.
 */
package cz.dorvezo.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Menu

object ViewUtil {
    object API {
        /** Sets each menu item's title in the app's font, bold or regular. */
        @JvmStatic
        fun applyFontToMenu(menu: Menu, bold: Boolean) {
            // Visits only top-level items, so submenu items keep their titles unchanged.
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.title = SpannableString(item.title).apply {
                    // The span covers the whole title, from 0 to its length.
                    setSpan(StyleSpan(if (bold) Typeface.BOLD else Typeface.NORMAL), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
}
