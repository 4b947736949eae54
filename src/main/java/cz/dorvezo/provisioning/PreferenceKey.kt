package cz.dorvezo.provisioning

import android.content.Context
import android.content.SharedPreferences
import cz.dorvezo.ali.AndroidUtil

/**
 * A preference of the app: its name in the app's shared preferences and its default value.
 */
class PreferenceKey<T>(val name: String, private val default: T) {
    val preferences: SharedPreferences
        get() = AndroidUtil.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun get(): T = (preferences.all[name] ?: default) as T
}
