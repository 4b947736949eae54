package conferencing

import android.content.Context
import cz.dorvezo.gui.softphone.R

/**
 * Whether this build offers meetings (Chime conferencing).
 */
object ChimeConferencing {
    @JvmStatic
    fun isEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.chime_conferencing_enabled)
}
