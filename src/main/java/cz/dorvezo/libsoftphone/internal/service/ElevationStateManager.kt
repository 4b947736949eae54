package cz.dorvezo.libsoftphone.internal.service

import android.app.Activity
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners

/**
 * Whether the app is elevated, in the foreground with an activity started, or degraded, and
 * actions that wait for either state.
 */
class ElevationStateManager private constructor() :
    LifecycleListeners.OnActivityStarted, LifecycleListeners.OnActivityStopped {
    private var started = 0
    private val onElevated = mutableListOf<Runnable>()
    private val onDegraded = mutableListOf<Runnable>()

    /** Runs [action] once: now when elevated, else when the app becomes elevated. */
    fun runWhenElevated(action: Runnable): Disposable = runWhen(started > 0, onElevated, action)

    /** Runs [action] once, when the app next loses elevation. */
    fun runWhenDegraded(action: Runnable): Disposable = runWhen(false, onDegraded, action)

    private fun runWhen(now: Boolean, waiting: MutableList<Runnable>, action: Runnable): Disposable {
        if (now) {
            action.run()
            return Disposable.disposed()
        }
        waiting.add(action)
        return Disposable { waiting.remove(action) }
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) runAll(onElevated)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) runAll(onDegraded)
    }

    private fun runAll(waiting: MutableList<Runnable>) =
        waiting.toList().also { waiting.clear() }.forEach { it.run() }

    companion object {
        private lateinit var instance: ElevationStateManager

        @JvmStatic
        fun getInstance(): ElevationStateManager = instance

        /** Called by the Application as it starts, after the LifecycleTracker. */
        @JvmStatic
        fun start() {
            instance = ElevationStateManager()
            LifecycleTracker.getEventualInstance().onValue { it.registerLifecycleListener(instance) }
        }
    }
}
