package chimeaccount

import android.content.Context
import androidx.core.content.edit
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.data.ChimeAccount

/**
 * The meetings account as this device last saved it; saved once the account is set up.
 */
object ChimeAccountStore {
    private val preferences
        get() = AndroidUtil.getContext().getSharedPreferences("chime_account", Context.MODE_PRIVATE)

    @JvmStatic
    fun isAccountInitialized(): Boolean = preferences.contains("id")

    @JvmStatic
    fun getCloudUserName(): String = preferences.getString("cloud_username", "") ?: ""

    /** Saves the account; its join-as-muted choice becomes the registration's "chimeJoinAsMuted". */
    @JvmStatic
    fun saveAccount(account: ChimeAccount) {
        preferences.edit {
            putString("id", account.id)
            putString("cloud_username", account.cloudUsername)
        }
        Instance.Registration.getAccountSettings().putString("chimeJoinAsMuted", if (account.joinAsMuted) "1" else "0")
    }
}
