package observable

/**
 * A value that is changed in place and tells its observers after each change.
 */
interface ObservableValue<T> {
    fun update(change: (T) -> Unit)
}
