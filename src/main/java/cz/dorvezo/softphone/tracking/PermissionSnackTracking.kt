/*
 * As a snackbar callback, submits one event naming the missing permission each time the snackbar
 * appears.
 */
package cz.dorvezo.softphone.tracking

import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingType

/** Submits a missing permission when the snackbar asking for it shows. */
internal class PermissionSnackTracking(
    private val tracking: TrackingService,
    private val permission: String,
) : Snackbar.Callback() {
    /**
     * Takes a Permission and stores its manifest name, so the event carries a string.
     */
    constructor(tracking: TrackingService, permission: Permission) : this(tracking, permission.manifestName)

    /**
     * Fires on every show of the snackbar, and dismissals submit nothing.
     */
    override fun onShown(sb: Snackbar?) = tracking.submitData(
        TrackingService.Data(TrackingType.EVENT, mapOf(SoftphoneTrackingContract.MISSING_PERMISSION to permission)))
}
