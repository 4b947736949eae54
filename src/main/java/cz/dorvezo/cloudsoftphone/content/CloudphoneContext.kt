/*
 * A single shared instance reads and clears the outgoingCallHandling key in the "cloudphone"
 * preferences. Those preferences are fetched through AndroidUtil on each access, so
 * AndroidUtil.init must run first.
 */
package cz.dorvezo.cloudsoftphone.content

import android.content.Context
import android.content.SharedPreferences
import cz.dorvezo.ali.AndroidUtil

/** The cloud softphone's own settings. */
class CloudphoneContext private constructor() {
    private val preferences: SharedPreferences
        get() = AndroidUtil.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** How outgoing calls are handled; null: the platform's own way. */
    val outgoingCallHandling: String?
        get() = preferences.getString(OUTGOING_CALL_HANDLING, null)

    fun resetOutgoingCallHandling() {
        // commit writes synchronously, so the key is already gone from disk when this returns.
        preferences.edit().remove(OUTGOING_CALL_HANDLING).commit()
    }

    companion object {
        const val PREFERENCES = "cloudphone"
        const val OUTGOING_CALL_HANDLING = "outgoingCallHandling"
        private val INSTANCE = CloudphoneContext()

        @JvmStatic
        fun instance() = INSTANCE
    }
}
