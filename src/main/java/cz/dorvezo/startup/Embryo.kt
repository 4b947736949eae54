package cz.dorvezo.startup

import cz.dorvezo.commons.Eventual

/**
 * Where the application's services and its start-up state are reached from anywhere.
 */
object Embryo {
    private lateinit var services: ApplicationServices
    private val startupHandler = StartupHandler()

    /** Called by the Application once its services are registered and started. */
    @JvmStatic
    fun born(services: ApplicationServices) {
        this.services = services
        startupHandler.lifecycle.ready()
    }

    @JvmStatic
    fun <T> getService(cls: Class<T>): T = cls.cast(services.getService(cls as Class<ApplicationServices.Service>))

    @JvmStatic
    fun getStartupHandler(): StartupHandler = startupHandler

    class StartupHandler {
        val lifecycle = Lifecycle()
    }

    /** Runs what waits for the start once the services are up. */
    class Lifecycle {
        private val ready = Eventual<Unit>()

        fun whenReady(action: () -> Unit) = ready.onValue { action() }

        internal fun ready() = ready.set(Unit)
    }
}
