package cz.dorvezo.softphone.notification

import cz.dorvezo.startup.ApplicationServices

/**
 * The app's notifications, and the listeners told about them.
 */
interface SoftphoneNotificationService : ApplicationServices.Service {

    /** Told about the app's notifications. */
    interface NotificationListener

    fun addListener(listener: NotificationListener)

    fun removeListener(listener: NotificationListener)

    /** Removes every notification the app shows. */
    fun cancelAllNotifications()
}
