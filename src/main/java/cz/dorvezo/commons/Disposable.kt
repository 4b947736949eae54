package cz.dorvezo.commons

/**
 * Something that can be stopped or released.
 */
fun interface Disposable {
    fun dispose()

    fun isDisposed(): Boolean = false

    companion object {
        /** One that is already disposed: disposing it does nothing. */
        @JvmStatic
        fun disposed(): Disposable = object : Disposable {
            override fun dispose() {}
            override fun isDisposed() = true
        }
    }
}
