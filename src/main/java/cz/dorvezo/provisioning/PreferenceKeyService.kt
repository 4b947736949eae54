package cz.dorvezo.provisioning

import cz.dorvezo.startup.ApplicationServices

/**
 * Tells callers when a preference changes.
 */
interface PreferenceKeyService : ApplicationServices.Service {

    /** Calls [onChange] with the key's value each time it changes. */
    fun <T> onKeyChanged(key: PreferenceKey<T>, onChange: (T?) -> Unit): Subscription

    fun interface Subscription {
        /** Keeps the subscription until the service stops. */
        fun disposeWhenStopped()
    }
}
