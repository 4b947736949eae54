/*
 * Shows short or long toasts from a string resource or plain text, using the application context
 * so no activity is needed.
 */
package cz.dorvezo.util

import android.widget.Toast
import androidx.annotation.StringRes
import cz.dorvezo.ali.AndroidUtil

/**
 * Toasts shown through the application context.
 */
object ToastUtil {
    @JvmStatic
    fun showToast(@StringRes resId: Int) = showToastText(AndroidUtil.getResources().getString(resId))

    @JvmStatic
    fun showToastText(text: String) = Toast.makeText(AndroidUtil.getContext(), text, Toast.LENGTH_SHORT).show()

    @JvmStatic
    fun longToast(@StringRes resId: Int) = Toast.makeText(AndroidUtil.getContext(), resId, Toast.LENGTH_LONG).show()
}
