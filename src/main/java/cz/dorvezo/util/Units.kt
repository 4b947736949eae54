/*
 * Converts dp to whole pixels with the display's density, rounding to the nearest pixel.
 */
package cz.dorvezo.util

import android.util.TypedValue
import cz.dorvezo.ali.AndroidUtil
import kotlin.math.roundToInt

object Units {
    /** Pixels of [dp] density-independent pixels. */
    @JvmStatic
    fun dp(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), AndroidUtil.getResources().displayMetrics).roundToInt()
}
