/*
 * Forwards the platform's created, started and stopped activity callbacks to registered listeners.
 * Each listener gets only the events whose interface it implements; resumed, paused, save-state
 * and destroyed events are dropped. A single tracker is made by start and published through an
 * Eventual, so code can subscribe before the tracker exists.
 */
package cz.dorvezo.libsoftphone.support.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import cz.dorvezo.commons.Eventual
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells registered [LifecycleListeners] about the application's activities.
 */
class LifecycleTracker private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write lets a listener register or unregister while a dispatch iterates; addIfAbsent
     * keeps each listener in the list at most once.
     */
    private val listeners = CopyOnWriteArrayList<LifecycleListeners.Any>()

    fun registerLifecycleListener(listener: LifecycleListeners.Any) {
        listeners.addIfAbsent(listener)
    }

    fun unregisterLifecycleListener(listener: LifecycleListeners.Any) {
        listeners.remove(listener)
    }

    /**
     * filterIsInstance selects by interface: ElevationStateManager, for example, gets started and
     * stopped events but never created ones.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        listeners.filterIsInstance<LifecycleListeners.OnActivityCreated>().forEach { it.onActivityCreated(activity, savedInstanceState) }

    override fun onActivityStarted(activity: Activity) =
        listeners.filterIsInstance<LifecycleListeners.OnActivityStarted>().forEach { it.onActivityStarted(activity) }

    override fun onActivityStopped(activity: Activity) =
        listeners.filterIsInstance<LifecycleListeners.OnActivityStopped>().forEach { it.onActivityStopped(activity) }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val instance = Eventual<LifecycleTracker>()

        @JvmStatic
        fun getEventualInstance(): Eventual<LifecycleTracker> = instance

        /** Called by the Application as it starts. */
        @JvmStatic
        fun start(application: Application) =
            instance.set(LifecycleTracker().also { application.registerActivityLifecycleCallbacks(it) })
    }
}
