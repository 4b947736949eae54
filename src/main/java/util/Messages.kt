package util

import androidx.annotation.StringRes
import cz.dorvezo.util.ToastUtil

/** Shows a short message to the user. */
fun showMessage(message: String) = ToastUtil.showToastText(message)

fun showMessageRes(@StringRes resId: Int) = ToastUtil.showToast(resId)
