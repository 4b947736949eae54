package cz.dorvezo.libsoftphone.internal

import android.app.NotificationManager
import android.content.Context
import cz.dorvezo.ali.AndroidUtil

/**
 * The system's Do Not Disturb state.
 */
object DndUtil {
    private val manager: NotificationManager
        get() = AndroidUtil.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @JvmStatic
    fun isDndOn(): Boolean = manager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL

    /** Whether Do Not Disturb lets the caller through: priority only, with calls from anyone allowed. */
    @JvmStatic
    fun isPriorityNumberCalling(): Boolean {
        val policy = manager.notificationPolicy ?: return false
        return manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY &&
            policy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS != 0 &&
            policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY
    }
}
