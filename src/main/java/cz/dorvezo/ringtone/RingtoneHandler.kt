package cz.dorvezo.ringtone

import cz.dorvezo.ali.AndroidUtil
import java.io.File

/** The app's own ringtones, kept in its files. */
class RingtoneHandler private constructor() {

    /** Drops the ringtones the user added. */
    fun reset() {
        File(AndroidUtil.getApplicationContext().filesDir, RINGTONES).deleteRecursively()
    }

    companion object {
        const val RINGTONES = "ringtones"
        private val INSTANCE = RingtoneHandler()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
