package cz.dorvezo.libsoftphone.support

import cz.dorvezo.ali.sm.ServiceManager

/**
 * The SDK's service registry. The Application registers and starts it after its own services.
 */
class SDKServices : ServiceManager<SDKServices.Service>() {

    /** A service of the SDK, registered under this interface. */
    interface Service
}
