package cz.dorvezo.commons

/**
 * Something that can be stopped or released.
 */
fun interface Disposable {
    fun dispose()
}
