/*
 * Holds the tracking field names and extension functions that turn a TrackingService into listener
 * objects. Each function passes its receiver service to a tracking class and returns it typed as
 * the callback interface its caller registers, such as a snackbar callback, an activity-created
 * listener or a notification listener.
 */
package cz.dorvezo.softphone.tracking

import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.softphone.notification.SoftphoneNotificationService

object SoftphoneTrackingContract {
    const val MISSING_PERMISSION = "missingPermission"
    const val SPECIAL_NUMBER = "specialNumber"

    const val INCOMING_CALL_UI = "incomingCallUI"
    const val INCOMING_CALL_NOTIFICATION = "notification"
    const val INCOMING_CALL_FULL_SCREEN = "fullScreen"
    const val INCOMING_CALL_FULLSCREEN_PERMISSION = "fullscreenPermission"

    /**
     * There are two overloads so callers can pass either a raw permission string or a Permission;
     * both return the same callback type.
     */
    fun TrackingService.permissionSnack(permission: String): Snackbar.Callback =
        PermissionSnackTracking(this, permission)

    fun TrackingService.permissionSnack(permission: Permission): Snackbar.Callback =
        PermissionSnackTracking(this, permission)

    /**
     * SoftphoneTrackingImpl calls this and incomingCallUi inside with(SoftphoneTrackingContract),
     * and enables or disables the returned listeners together.
     */
    fun TrackingService.screenView(): LifecycleListeners.OnActivityCreated =
        ScreenViewTracking(this)

    fun TrackingService.incomingCallUi(): SoftphoneNotificationService.NotificationListener =
        IncomingCallUiTracking(this)
}
