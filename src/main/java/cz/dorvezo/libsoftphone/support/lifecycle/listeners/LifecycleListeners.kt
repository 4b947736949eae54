package cz.dorvezo.libsoftphone.support.lifecycle.listeners

import android.app.Activity
import android.os.Bundle

/**
 * The listeners a LifecycleTracker tells about activities; a listener implements those it wants.
 */
interface LifecycleListeners {
    interface Any

    fun interface OnActivityCreated : Any {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    }

    fun interface OnActivityStarted : Any {
        fun onActivityStarted(activity: Activity)
    }

    fun interface OnActivityStopped : Any {
        fun onActivityStopped(activity: Activity)
    }
}
