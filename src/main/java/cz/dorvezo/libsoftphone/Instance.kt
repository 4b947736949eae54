package cz.dorvezo.libsoftphone

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.contacts.ContactSource

/**
 * The softphone core's instance and its parts, as the Java side sees them.
 */
object Instance {

    /** Whether the native core is up. */
    @JvmStatic
    external fun isInitialized(): Boolean

    /** The contacts the core knows. */
    object Contacts {
        /** The contact sources the core offers. */
        @JNI
        @JvmStatic
        external fun getSources(): Array<ContactSource>
    }

    /** The registration of the signed-in account and its settings. */
    object Registration {
    }
}
