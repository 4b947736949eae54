/*
 * As a notification listener, submits one tracking event for each incoming call shown, recording
 * whether it used the full screen or a notification.
 */
package cz.dorvezo.softphone.tracking

import android.app.Notification
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.softphone.notification.SoftphoneNotificationService

/** Submits how an incoming call is shown: full screen or as a notification. */
internal class IncomingCallUiTracking(private val tracking: TrackingService) :
    SoftphoneNotificationService.NotificationListener {
    override fun onIncomingCallShown(notification: Notification) {
        // The choice depends only on whether the notification carries a full-screen intent, not on
        // how the system actually displays it.
        val ui = if (notification.fullScreenIntent != null) SoftphoneTrackingContract.INCOMING_CALL_FULL_SCREEN
        else SoftphoneTrackingContract.INCOMING_CALL_NOTIFICATION
        tracking.submitData(TrackingService.Data(TrackingType.EVENT, mapOf(SoftphoneTrackingContract.INCOMING_CALL_UI to ui)))
    }
}
