package cz.dorvezo.contact

import android.Manifest
import cz.dorvezo.ali.AndroidUtil

/**
 * Which contacts the app shows.
 */
object ContactFilterHelper {
    /** The address book shows when the app may read the contacts. */
    @JvmStatic
    fun isAddressBookEnabled() = AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)
}
