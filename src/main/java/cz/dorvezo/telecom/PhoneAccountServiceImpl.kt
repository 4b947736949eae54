/*
 * Changes the phone account mode by unregistering each self-managed phone account the app has in
 * telecom.
 */
package cz.dorvezo.telecom

import android.telecom.TelecomManager
import cz.dorvezo.startup.ApplicationServices

class PhoneAccountServiceImpl : ApplicationServices.ServiceImpl(), PhoneAccountService {

    /** [PhoneAccountService.PhoneAccountMode.None] unregisters the app's own phone accounts. */
    override fun changePhoneAccountMode(mode: PhoneAccountService.PhoneAccountMode) {
        val telecom = getSystemService(TelecomManager::class.java)
        try {
            // Listing or unregistering accounts can throw SecurityException, which is rethrown
            // wrapped as PhoneAccountException.
            telecom.selfManagedPhoneAccounts.forEach { telecom.unregisterPhoneAccount(it) }
        } catch (e: SecurityException) {
            throw PhoneAccountService.PhoneAccountException(e)
        }
    }
}
