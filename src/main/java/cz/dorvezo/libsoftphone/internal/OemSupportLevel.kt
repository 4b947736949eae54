package cz.dorvezo.libsoftphone.internal

import android.content.pm.PackageManager
import cz.dorvezo.ali.AndroidUtil

/**
 * How far the device supports integrating calls with the system's call handling.
 */
object OemSupportLevel {
    const val SUPPORTED = 0
    const val UNSUPPORTED = 1
    /** Integration works without a phone radio, but the user is asked to confirm it. */
    const val CONFIRMATION = 2

    @JvmStatic
    fun getCurrent(): Int {
        val pm = AndroidUtil.getContext().packageManager
        return when {
            !pm.hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE) -> UNSUPPORTED
            !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) -> CONFIRMATION
            else -> SUPPORTED
        }
    }
}
