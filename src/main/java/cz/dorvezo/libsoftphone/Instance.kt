package cz.dorvezo.libsoftphone

import android.content.Context
import android.content.SharedPreferences
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.contacts.ContactSource

/**
 * The softphone core's instance and its parts, as the Java side sees them.
 */
object Instance {

    /** Whether the native core is up. */
    @JvmStatic
    external fun isInitialized(): Boolean

    /** The contacts the core knows. */
    object Contacts {
        /** The contact sources the core offers. */
        @JNI
        @JvmStatic
        external fun getSources(): Array<ContactSource>
    }

    /** The registration of the signed-in account and its settings. */
    object Registration {
        /** The signed-in account's settings, strings by key. */
        class AccountSettings(private val preferences: SharedPreferences) {
            fun getString(key: String): String? = preferences.getString(key, null)

            fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
        }

        @JvmStatic
        fun getAccountSettings(): AccountSettings =
            AccountSettings(AndroidUtil.getContext().getSharedPreferences("registration", Context.MODE_PRIVATE))
    }
}
