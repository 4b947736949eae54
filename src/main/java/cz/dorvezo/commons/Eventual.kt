package cz.dorvezo.commons

/**
 * A value that comes later: actions given before it wait for it, later ones run at once.
 */
class Eventual<T : Any> {
    private var value: T? = null
    private val waiting = mutableListOf<(T) -> Unit>()

    fun onValue(action: (T) -> Unit) {
        value?.let(action) ?: waiting.add(action)
    }

    fun set(value: T) {
        this.value = value
        waiting.toList().also { waiting.clear() }.forEach { it(value) }
    }
}
