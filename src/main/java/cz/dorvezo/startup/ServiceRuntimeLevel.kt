package cz.dorvezo.startup

/**
 * Says at which level of the application's run a service is needed.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ServiceRuntimeLevel(val value: ApplicationServices.RuntimeLevel)
