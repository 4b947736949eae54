package livedata

import androidx.lifecycle.MutableLiveData

/**
 * LiveData whose list value is changed in place; observers hear one change per update.
 */
open class UpdatableLiveData<T> : MutableLiveData<T> {
    constructor() : super()
    constructor(value: T) : super(value)

    @Suppress("UNCHECKED_CAST")
    fun <E> update(block: MutableList<E>.(MutableList<E>) -> Unit) {
        val list = value as MutableList<E>
        list.block(list)
        value = list as T
    }
}
