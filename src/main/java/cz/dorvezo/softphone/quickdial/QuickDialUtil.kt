package cz.dorvezo.softphone.quickdial

import android.content.Context
import cz.dorvezo.ali.AndroidUtil

/** The quick-dial entries, kept in the app's preferences. */
object QuickDialUtil {
    const val PREFERENCES = "quickdial"

    /** Removes every quick-dial entry. */
    @JvmStatic
    fun reset() {
        AndroidUtil.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
