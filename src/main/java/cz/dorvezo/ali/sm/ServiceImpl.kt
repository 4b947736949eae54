package cz.dorvezo.ali.sm

import android.content.Context
import android.content.ContextWrapper

/**
 * Base of a service kept by a [ServiceManager]. A service is a Context: the application's.
 */
abstract class ServiceImpl<S> : ContextWrapper(null) {
    internal fun attach(context: Context) = attachBaseContext(context)

    /** Called once every service of the registry is registered. */
    open fun acquireDependencies(resolver: ServiceResolver<S>) {}

    /** Called after every service has acquired its dependencies. */
    open fun onServiceStarted() {}
}
