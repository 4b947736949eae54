package cz.dorvezo.startup

import cz.dorvezo.ali.sm.ServiceManager

/**
 * The application's service registry. The Application registers and starts it; [Embryo] hands
 * it to callers.
 */
class ApplicationServices : ServiceManager<ApplicationServices.Service?>() {

    /** A service of the application, registered under this interface. */
    interface Service

    /** Base of an application service; it is a Context, the application's. */
    abstract class ServiceImpl : cz.dorvezo.ali.sm.ServiceImpl<Service?>(), Service

    /** When a service is needed. */
    enum class RuntimeLevel {
        Runtime,
    }
}
