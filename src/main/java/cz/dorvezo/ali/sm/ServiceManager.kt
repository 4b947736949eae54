package cz.dorvezo.ali.sm

import android.content.Context

/**
 * A registry of services, each registered under the interface its callers ask for.
 */
open class ServiceManager<S> : ServiceResolver<S> {
    private val services = LinkedHashMap<Class<*>, Any>()

    fun <T : S> register(cls: Class<T>, service: T) {
        services[cls] = service as Any
    }

    override fun <T : S> getService(cls: Class<T>): T =
        cls.cast(services[cls] ?: throw IllegalStateException("No service ${cls.name}"))

    /** Gives every service the context, its dependencies, then starts it. */
    fun start(context: Context) {
        val impls = services.values.distinct().filterIsInstance<ServiceImpl<S>>()
        impls.forEach { it.attach(context) }
        impls.forEach { it.acquireDependencies(this) }
        impls.forEach { it.onServiceStarted() }
    }
}
