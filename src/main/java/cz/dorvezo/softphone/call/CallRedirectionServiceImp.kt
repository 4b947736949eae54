package cz.dorvezo.softphone.call

import android.content.Context
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext

/** Redirection of outgoing calls to the app, on while the app handles outgoing calls. */
object CallRedirectionServiceImp {
    const val PREFERENCES = "callRedirection"
    const val ENABLED = "enabled"

    /** Brings the redirection preference in line with the outgoing call handling. */
    @JvmStatic
    fun updatePreferences() {
        val enabled = CloudphoneContext.instance().outgoingCallHandling != null
        AndroidUtil.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean(ENABLED, enabled).commit()
    }
}
