/*
 * Posts incoming-call notifications through the system NotificationManager and then tells each
 * registered listener, in the order they were added. Listeners are kept in an insertion-ordered
 * set, so adding the same one twice leaves one entry.
 */
package cz.dorvezo.softphone.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import cz.dorvezo.startup.ApplicationServices

class SoftphoneNotificationServiceImpl : ApplicationServices.ServiceImpl(), SoftphoneNotificationService {
    private val listeners = LinkedHashSet<SoftphoneNotificationService.NotificationListener>()

    override fun addListener(listener: SoftphoneNotificationService.NotificationListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: SoftphoneNotificationService.NotificationListener) {
        listeners.remove(listener)
    }

    override fun showIncomingCall(notification: Notification) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(INCOMING_CALL_ID, notification)
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without a concurrent modification error.
        listeners.toList().forEach { it.onIncomingCallShown(notification) }
    }

    override fun cancelAllNotifications() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    private companion object {
        const val INCOMING_CALL_ID = 1
    }
}
