package cz.dorvezo.softphone.notification

import android.app.Notification
import cz.dorvezo.startup.ApplicationServices

/**
 * The app's notifications, and the listeners told about them.
 */
interface SoftphoneNotificationService : ApplicationServices.Service {

    /** Told about the app's notifications. */
    interface NotificationListener {
        fun onIncomingCallShown(notification: Notification)
    }

    fun addListener(listener: NotificationListener)

    fun removeListener(listener: NotificationListener)

    /** Shows an incoming call with [notification] and tells the listeners. */
    fun showIncomingCall(notification: Notification)

    /** Removes every notification the app shows. */
    fun cancelAllNotifications()
}
