/*
 * As an activity-creation listener, submits a screen-view event whose "screen" value is the
 * activity's simple class name.
 */
package cz.dorvezo.softphone.tracking

import android.app.Activity
import android.os.Bundle
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingType

/** Submits a screen view, named after the activity, for each activity created. */
internal class ScreenViewTracking(private val tracking: TrackingService) : LifecycleListeners.OnActivityCreated {
    /**
     * Runs on every creation, including recreation after a configuration change, so the same
     * screen can be counted more than once.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        tracking.submitData(TrackingService.Data(TrackingType.SCREEN_VIEW, mapOf("screen" to activity.javaClass.simpleName)))
}
