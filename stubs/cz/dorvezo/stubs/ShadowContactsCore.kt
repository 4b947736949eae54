// Stands in for the softphone's native core behind the contacts helpers (ContactsUtil and
// Instance.Contacts): the contact sources it offers (none until one is given), logins to a source
// (no directory server here: a log-in succeeds at once), hashing (SHA-256, hex), and busy lamp
// fields (no SIP server here, so none is known).
package cz.dorvezo.stubs

import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.contacts.LoginState
import cz.dorvezo.libsoftphone.data.BusyLampField
import cz.dorvezo.libsoftphone.internal.ContactsUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.security.MessageDigest

@Implements(ContactsUtil::class)
class ShadowContactsUtil {
    companion object {
        private val loginStates = HashMap<ContactSource, LoginState>()

        @JvmStatic
        @Implementation
        fun getLoginState(source: ContactSource) = loginStates[source] ?: LoginState.LoggedOut

        @JvmStatic
        @Implementation
        fun logIn(source: ContactSource) {
            loginStates[source] = LoginState.LoggedIn
        }

        @JvmStatic
        @Implementation
        fun logOut(source: ContactSource) {
            loginStates[source] = LoginState.LoggedOut
        }

        @JvmStatic
        @Implementation
        fun hash(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

        @JvmStatic
        @Implementation
        fun getBlf(source: String, id: String): BusyLampField? = null

        @JvmStatic
        @Resetter
        fun reset() = loginStates.clear()
    }
}

@Implements(Instance.Contacts::class)
class ShadowInstanceContacts {
    companion object {
        /** The sources the core offers. */
        @JvmField
        var sources = emptyArray<ContactSource>()

        @JvmStatic
        @Implementation
        fun getSources() = sources

        @JvmStatic
        @Resetter
        fun reset() {
            sources = emptyArray()
        }
    }
}
