package cz.dorvezo.libsoftphone

/**
 * The softphone core's instance and its parts, as the Java side sees them.
 */
object Instance {

    /** Whether the native core is up. */
    @JvmStatic
    external fun isInitialized(): Boolean

    /** The contacts the core knows. */
    object Contacts {
    }

    /** The registration of the signed-in account and its settings. */
    object Registration {
    }
}
