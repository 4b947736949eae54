package livedata

import androidx.lifecycle.MutableLiveData

/**
 * LiveData whose value is changed in place; observers hear one change per mutation.
 */
class MutatingLiveData<T>(value: T) : MutableLiveData<T>(value) {
    fun mutate(block: (T) -> Unit) {
        val current = value as T
        block(current)
        value = current
    }
}
