package cz.dorvezo.telecom

import cz.dorvezo.startup.ApplicationServices

/** The app's phone accounts in the platform's telecom. */
interface PhoneAccountService : ApplicationServices.Service {

    /** How the app takes part in the platform's calls; [None]: not at all. */
    enum class PhoneAccountMode {
        None,
    }

    class PhoneAccountException(cause: Throwable) : Exception(cause)

    @Throws(PhoneAccountException::class)
    fun changePhoneAccountMode(mode: PhoneAccountMode)
}
