package cz.dorvezo.ali.sm

/**
 * Hands a service the other services of its registry.
 */
interface ServiceResolver<S> {
    fun <T : S> getService(cls: Class<T>): T
}
