/*
 * Watches one preference key by registering a shared-preferences listener that ignores other keys
 * and rereads the key's value on each matching change.
 */
package cz.dorvezo.provisioning

import android.content.SharedPreferences
import cz.dorvezo.startup.ApplicationServices

class PreferenceKeyServiceImpl : ApplicationServices.ServiceImpl(), PreferenceKeyService {
    // Shared preferences hold their listeners weakly; application services run until the process ends.
    private val untilStopped = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun <T> onKeyChanged(key: PreferenceKey<T>, onChange: (T?) -> Unit): PreferenceKeyService.Subscription {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key.name) onChange(key.get())
        }
        key.preferences.registerOnSharedPreferenceChangeListener(listener)
        // The listener is registered already; disposeWhenStopped only keeps it in untilStopped,
        // and without that call nothing else holds it.
        return PreferenceKeyService.Subscription { untilStopped.add(listener) }
    }
}
